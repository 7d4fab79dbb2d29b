import java.util.Hashtable;
import java.util.StringTokenizer;

// This class holds the needed opcode map and functionality
// to parse and translate op-codes to their value/name pairs.

public class Opcode {
	// definition table
	static String[][] map = {
		// a set of format operations
		{"mov",		"0000 reg1 0000 reg2 0011 1100",						"reg1 , reg2"}, // mov reg1, reg2
		{"swap",	"0000 reg1 reg2 0000 1100 0000",						"reg1 , reg2"}, // swap reg1, reg2
		{"shl",		"0001 reg1 reg2 0000 000 imm5",							"reg1 , reg2 , # imm5"}, // shl reg1, reg2, imm5
		{"shr",		"0001 reg1 reg2 0000 001 imm5",							"reg1 , reg2 , # imm5"}, // shr reg1, reg2, imm5
		{"add",		"0010 reg1 reg2 reg3 imm8",								"reg1 , reg2 , reg3 , # imm8"}, // add reg1, reg2, reg3, imm8
		{"sub",		"0011 reg1 reg2 reg3 imm8",								"reg1 , reg2 , reg3 , # imm8"}, // sub reg1, reg2, reg3, imm8
		{"and",		"0100 reg1 reg2 reg3 00000000",							"reg1 , reg2 , reg3"}, // and reg1, reg2, reg3
		{"and",		"0100 reg1 reg2 0000 imm8",								"reg1 , reg2 , # imm8"}, // and reg1, reg2, imm8
		{"tst",		"0100 0000 reg  0000 imm8",								"reg , # imm8"}, // tst reg, imm8
		{"tst",		"0100 0000 reg1 reg2 00000000",							"reg1 , reg2"}, // tst reg1, reg2
		{"or",		"0101 reg1 reg2 reg3 00000000",							"reg1 , reg2 , reg3"}, // or reg1, reg2, reg3
		{"or",		"0101 reg1 reg2 0000 imm8",								"reg1 , reg2 , # imm8"}, // or reg1, reg2, imm8
		{"tst",		"0101 0000 0000 reg 00000000",							"reg , reg"}, // tst reg, reg
		{"xor",		"0110 reg1 reg2 reg3 00000000",							"reg1 , reg2 , reg3"}, // xor reg1, reg2, reg3
		{"xor",		"0110 reg1 reg2 0000 imm8",								"reg1 , reg2 , # imm8"}, // xor reg1, reg2, imm8
		// a set of extended operations
		{"and",		"0111 reg1 reg2 11 bitnum 00000", 			"reg1 , reg2 , bitnum"}, // and reg1, reg2, bitnum
		{"mov",		"0111 reg1 reg2 11 bitnum shift", 			"reg1 , ( reg2 >> shift ) & bitnum"}, // mov reg1, (reg2>>shift)&bitnum
		{"mov",		"0111 reg1 reg2 00 bitnum shift", 			"reg1 , ( reg2 & bitnum ) << shift"}, // mov reg1, (reg2&bitnum)<<shift
		{"mov",		"0111 reg1 reg2 01 bitnum 00000", 			"reg1 , reg2 & bitnum"}, // mov reg1, reg2&bitnum
		{"mov",		"0111 reg1 reg2 00 bitnum 00000", 			"reg1 , reg2 & bitnum"}, // mov reg1, reg2&bitnum
		{"mov",		"0111 reg1 reg2 01 00001  shift", 			"reg1 , reg2 &0x01 << shift"}, // mov	reg1, reg2&0x01 << shift
		{"movzx",		"0111 reg1 reg2 01 01000 00000", 			"reg1 , reg2 &0xff"}, // movzx	reg1, reg2 & 0xff
		{"movhi",	"0111 reg1 reg2 00 bitnum 10000",			"reg1 , ( reg2 & bitnum ) <<16"}, // movhi	reg1, (reg2 & bitnum)<<16
		{"movhi",	"0111 reg1 reg2 00 10000 10000",			"reg1 , reg2 <<16"}, // movhi	reg1, reg2 << 16
		{"bitset", 	"0111 reg1 reg2 00 00001 shift",			"reg1 , reg2 &0x01 << shift"}, // bitset reg1, reg2, shift
		{"bitclr", 	"0111 reg1 0000 00 00001 shift",			"reg1 , #1 << shift"}, // bitclr reg1, shift
		{"bitval", 	"0111 reg1 reg2 11 00001 shift",			"reg1 , reg2 , #1 << shift"}, // bitval reg1, reg2, shift
		{"bittst", 	"0111 0000 reg 11 00001 shift",				"reg , #1 << shift"}, // bittst reg, shift
		// conditional branches
		{"jmp",		"1000 0100 0000 reg 00000000", 	"reg"}, // jmp reg
		{"j",		"1000 1100 0000 target", 	"target"}, // j target
		{"jz",		"1000 1000 0001 target", 	"target"}, // jz target
		{"jne",		"1000 1100 0001 target", 	"target"}, // jne target
		{"js",		"1000 1000 0010 target", 	"target"}, // js target
		{"jns", 	"1000 1100 0010 target", 	"target"},
		{"jxx1", 	"1000 1111 0010 target", 	"target"}, // jxx1 target
		{"wait1", 	"1000 1110 0001 target", 	""},
		{"wait2", 	"1000 1101 1000 target", 	""},
		{"je",	 	"1001 1000 0001 target", 	"target"},
		{"jb", 		"1001 1000 0100 target", 	"target"},
		{"jae", 	"1001 1100 0100 target", 	"target"},
		{"jbe", 	"1001 1000 0111 target", 	"target"},
		{"jne", 	"1001 1100 0001 target", 	"target"},
		{"jns", 	"1001 1100 0010 target", 	"target"},
		{"js", 		"1001 1000 0010 target", 	"target"},
		{"jzs",		"1001 1000 0011 target", 	"target"},
		{"jxx2", 	"1001 1011 0100 target", 	"target"},
		{"jxx3", 	"1001 1010 1000 target", 	"target"},
		{"wait3", 	"1001 1110 0001 target", 	""},
		{"wait4", 	"1001 1101 1000 target", 	""},
		// memory load and store
		{"ld",		"1010 reg1 0000 reg2 mimm8",				"reg1 , [ reg2 + mimm8 ]"}, // ld reg1, [reg2+mimm8]
		{"ld",		"1010 reg1 0001 reg2 imm8",					"reg1 , [ reg2 ] , reg2 +=# imm8"}, // ld reg1, [reg2],reg2+=imm8
		{"st",		"1011 0000 reg1 reg2 mimm8",				"reg1 , [ reg2 + mimm8 ]"}, // st reg1, [reg2+mimm8]
		{"st",		"1011 0001 reg1 reg2 imm8",					"reg1 , [ reg2 ] , reg2 +=# imm8"}, // st reg1, [reg2],reg2+=imm8
		// compare
		{"cmp",		"1100 0000 reg 0000 imm8",	"reg , # imm8"}, // cmp reg, imm8
		// uncond jumps
		{"jmp",		"1101 0000 target_hi 0001 target_lo", "target"}, // jmp target
		// miscellaneous
		{"bitsrch topmost",	"1101 reg1 reg2 0000 0100 0000", 	"reg1 , reg2"}, // bitsrch topmost reg1, reg2
		{"sync1",	"1101 0000 0000 0000 1000 0000", 			""},
		{"sync2",	"1101 0000 0000 0000 1001 0000", 			""},
		{"rpt",		"1101 0000 0000 0000 0000 n",	 			"n"},
		{"rpt 16",	"1101 0000 0001 0000 0000 0000", 			""},
		// load constant
		{"mov",		"1110 reg imm16",	"reg , # imm16"}, // mov reg, imm16
		// coprocessor
		{"copAES",		"1111 0101 0100 0000 0000 0000",	""},
		{"copTDES",		"1111 1010 0100 0000 0000 0000",	""},
		{"copAES_dma",	"1111 0100 0100 0000 0000 0000",	""},
		{"copTDES_dma",	"1111 1000 0100 0000 0000 0000",	""},
	};
	// component accessor
	public static class ComponentAccessor {
		/**
		 * Bit position of the field's lowest bit in the 24-bit word, e.g. reg1 after a leading
		 * 4-bit opclass has shift 16.
		 */
		int shift; 
		int bitmask;
		// extracts this component's field from an instruction word
		public int get(int insn) {
			int value = (insn>>shift);
			value &= bitmask;
			return value;
		}
		public ComponentAccessor(int sh, int sz){
			shift = sh;
			// mask(sz-1) keeps the low sz bits, e.g. sz=4 gives 0xF; sz must be 1..32.
			bitmask = Decoder.mask(sz-1); 
		};
	}
	
    // information about the components in the instruction
    static Hashtable components = new Hashtable();
	static {
		add_component("reg", 4); 
		add_component("reg1", 4); 
		add_component("reg2", 4); 
		add_component("reg3", 4); 
		add_component("imm5", 5);
		add_component("imm8", 8);
		add_component("mimm8", 8);
		add_component("imm16",16); 
		add_component("shift", 5);
		add_component("bitnum", 5);
		add_component("target", 12);
		add_component("target_hi", 8);
		add_component("target_lo", 4);
		add_component("n", 4);
	};
	
    // decoder structure
    static Decoder[] decoders;
    public static class Decoder {
    	// name of the decoded instruction
    	String name;
    	// specification
    	String[] format;
    	// what is shown for printing
    	String[] print_tokens;
    	// number of fixed bits in the format
    	int weight;
    	int val;
    	int mask;	
    	// array for calculating masks
    	static int masks[] = new int[32];
    	static {
    		for (int i=0; i<masks.length; i++){
    			// masks[i] holds bits 0..i, so masks[3] = 0xF and masks[31] = all 32 bits.
    			masks[i] = (i==0) ? 0x01 : masks[i-1] | (0x01<<i);
    		}
    	};
    	
    	// token decoding
    	public String[] str2tokens(String s){
    		s = s.trim();
    		// Runs of spaces give no empty tokens; an empty string gives zero tokens.
    		StringTokenizer st = new StringTokenizer(s, " ", false);
    		int len = st.countTokens();
    		String[] res = new String[len];
    		for (int i=0; i<len; i++){
    			res[i] = st.nextToken();
    		}
    		return res;
    	};
		public int weight(String[] s){
			int result = 0;
			for (int i=0; i<s.length; i++){
				String t = s[i];
				// Only binary literals count; named fields add no weight.
				if (t.startsWith("0") || t.startsWith("1")) {
					result += t.length();
				}
			}
			return result;
		};
		
		public static int mask(int a){
			return masks[a];
		};
		public int mask(int a, int b){
			// Keeps b+1 bits ending at bit a; e.g. a=23, b=3: masks[23] ^ masks[19] = 0xF00000.
			// When nb < 0 the run reaches bit 0 and masks[a] is kept whole.
			int res = masks[a];
			int nb = a-b-1;
			if (nb>=0) {
				 res ^= masks[nb];
			}
			return res;
		};
		public void calc_value_and_mask(){
			mask = 0;
			val = 0;
			int shift_bits = 24;
			for (int i=0; i<format.length; i++){
				String tok = format[i];
				int sz = Opcode.component_size(tok);
				if (sz>0){
					// A field adds zeros to val and nothing to mask, so match ignores its bits.
					shift_bits -= sz;
					val <<= sz;
				} else {
					// Sets the literal's bits as fixed, counting down from bit 23; e.g. a leading
					// "0000" with 24 bits left gives mask(23, 3) = 0xF00000.
					mask |= mask(shift_bits-1, tok.length()-1);
					shift_bits -= tok.length();
					val <<= tok.length();
					val |= Integer.parseInt(tok, 2);
				}
			}
		};
		public int opclass(){
			// Only the empty-format decoder gives -1, and it is never put into helper.
			if (format.length==0) return -1;
			// The first format token must be the 4-bit opclass literal, as helper has 16 slots.
			return Integer.parseInt(format[0], 2);
		}
		public boolean match(int a){
			// Only fixed bits are compared; field bits and bits above 23 are ignored.
			if ((a & mask) == (val & mask)) return true;
			return false;
		}
		public boolean is_jump(){
			if (print_tokens.length==1 && print_tokens[0].equals("target")) return true;
			return false;
		};
		public boolean is_load_or_store() {
			return (name.equals("ld") || name.equals("st"));
		};
		public int jump_target(int a){
			if (is_jump()){
				if (name.equals("jmp")) {
					ComponentAccessor hi, lo;
					hi = (ComponentAccessor)accessors.get("target_hi");
					lo = (ComponentAccessor)accessors.get("target_lo");
					// Target bits 8..15 and 0..3 are joined into 12 bits, e.g. hi 0x12 and lo 0x3
					// give 0x123.
					return (hi.get(a)<<4) | lo.get(a);
				} else {
					ComponentAccessor t = (ComponentAccessor)accessors.get("target");
					return t.get(a);
				}
			} else {
				return -1;
			}
		}
		public int get_component(int a, String s){
			ComponentAccessor c = (ComponentAccessor)accessors.get(s);
			if (c != null) return c.get(a);
			return -1;
		}
		public String print_component(String compname, int val){
			String result = "";
			if (compname.startsWith("reg")) {
				result += "r" + val;
			} else if (compname.equals("imm5")) {
				result += hex_value(val, 2);
			} else if (compname.equals("imm8")) {
				result += hex_value(val, 2);
			} else if (compname.equals("mimm8")) {
				result += hex_value(val, 4);
			} else if (compname.equals("imm16")) {
				result += hex_value(val, 4);
			} else if (compname.equals("shift")) {
				result += hex_value(val, 2);
			} else if (compname.equals("bitnum")) {
				// Shows the field as a mask of its low val bits, e.g. 8 prints "0x00ff" and 0 "0x0000".
				result  += "0x" + hex_value((val==0) ? 0 : mask(val-1), 4);
			} else if (compname.equals("target")){
				result += "l_" + hex_value(val, 4);
			} else if (compname.equals("n")){
				result += hex_value(val, 1);
			}
			return result;
		}
		public String print(int a){
			String res = name;
			if (print_tokens.length>0) res += " ";
			for (int i=0; i<print_tokens.length; i++){
				String tok = print_tokens[i];
				ComponentAccessor c = (ComponentAccessor)accessors.get(tok);
				if (c!=null) {
					res += print_component(tok, c.get(a));
				} else if (name.equals("jmp")){
					int jt = jump_target(a);
					res += print_component(tok, jt);
				} else {
					// Separators such as "," "[" "#" are copied with no spaces, e.g.
					// "r1,r2,r3,#05".
					res += tok;
				}
			}
			return res;
		};
		Hashtable accessors;
		public void setup_accessors(){
			accessors = new Hashtable();
			int shift_bits = 24;
			for (int i=0; i<format.length; i++){
				String tok = format[i];
				int sz = Opcode.component_size(tok);
				if (sz>0){
					shift_bits -= sz;
					// Keyed by field name; the format's fields run from bit 23 down and must total
					// 24 bits.
					accessors.put(tok, new ComponentAccessor(shift_bits, sz));
				} else {
					shift_bits -= tok.length();
				}
			}
		};
    	public Decoder(String name, String format, String print){
    		this.name = name;
    		this.format = str2tokens(format);
    		this.print_tokens = str2tokens(print);
    		this.weight = weight(this.format);
    		this.calc_value_and_mask();
    		this.setup_accessors();
    	}
    	public Decoder(String[] key){
    		this(key[0], key[1], key[2]);
    	};
    }
    
    static String hex_value(int val, int width){
    	String r = "";
    	for (int i=0; i<width; i++) r += "0";
    	r += Integer.toHexString(val);
    	// Pads with zeros, then keeps the last width digits, so longer values are cut, e.g. 0x1a
    	// at width 4 gives "001a".
    	return r.substring(r.length()-width);
    }
    
    // instructions helpers struct
    public static class DecoderItem {
    	Decoder decoder;
    	DecoderItem next;
    	public DecoderItem(Decoder d){
    		decoder = d;
    	};
    	public DecoderItem(Decoder d, DecoderItem n){
    		decoder = d;
    		next = n;
    	};	    	
    	public void add(Decoder d){
    		// The list stays sorted by falling weight so that encodings with more fixed bits are
    		// tried first. On equal weight the new decoder goes in front, so later map entries win
    		// ties.
    		if (decoder.weight>d.weight){
	    		// current decoder is more specific -> pass the new one down the list
    			if (next!=null) {
    				next.add(d);
    			} else {
    				next = new DecoderItem(d);
    			}
    		} else {
    			// the new one is better -> redefine the decoder and move the old one to the next
    			next = new DecoderItem(decoder, next);
    			decoder = d;
    		}
    	};
    }
    static void add_component(String tok, int sz){
    	components.put(tok, new Integer(sz));	
    };
    static int component_size(String tok){
    	Integer res = (Integer)components.get(tok);
    	return (res!=null) ? res.intValue() : 0;
    };
    static void build_decoders(){
    	decoders = new Decoder[map.length];
    	for (int i=0; i<decoders.length; i++){
    		decoders[i] = new Decoder(map[i]);
    	}
    };
    
    // decoders grouped by opclass, ordered by weight
    static DecoderItem[] helper;
    static void build_helper(){
    	helper = new DecoderItem[16];
    	for (int i=0; i<decoders.length; i++){
    		Decoder d = decoders[i];
    		int idx = d.opclass();
    		if (helper[idx]==null) {
    			helper[idx] = new DecoderItem(d);
    		} else {
    			helper[idx].add(d);
    		}
    	}
    }
    
    static Decoder UNK_DECODER;
    
    static {
    	// Components must be registered before the decoders are built, and Java runs static blocks
    	// in source order; moved above the component table, every field name would be taken as a
    	// fixed bit string.
    	build_decoders();
    	build_helper();
    	UNK_DECODER = new Decoder("", "", "");
    }
    
    // finds the decoder matching an instruction word
    public static Decoder parse(int a){
    	// The top nibble of the 24-bit word picks the opclass list; the first decoder in it whose
    	// fixed bits match wins.
    	DecoderItem s = helper[((a>>20)&0x0f)];
    	while (s!=null){
    		Decoder d = s.decoder;
    		if (d.match(a)) return d;
    		s = s.next;
    	}
    	// Returned when no entry in the list matches; its empty format gives mask 0, and it prints
    	// as an empty string.
    	return UNK_DECODER;
    };
    
    // user call - returns an instruction description
    public static String ins_desc(int a){
    	Decoder d = parse(a);
    	return d.print(a);
    }
}
