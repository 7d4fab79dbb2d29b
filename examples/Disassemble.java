// Prints each 24-bit instruction word given in hex with its assembly text, one line a word.
// Run against the built classes: java -cp target/classes examples/Disassemble.java 2123ff d0e31d
public class Disassemble {
	public static void main(String[] args){
		for (int i=0; i<args.length; i++){
			// A non-hex argument throws NumberFormatException and ends the run, so later words
			// print nothing.
			int word = Integer.parseInt(args[i], 16);
			// Echoes the argument as typed, tab-separated from its text.
			System.out.println(args[i] + "\t" + Opcode.ins_desc(word));
		}
	}
}
