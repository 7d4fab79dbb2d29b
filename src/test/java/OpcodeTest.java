/*
 * Pins down the decoder's visible behaviour with JUnit 4: full assembly text per word, branch
 * targets, load/store classification, reads of named fields, and how overlapping entries are
 * chosen. Each check passes the same word to parse and then again to the query method, since the
 * returned decoder's queries take the word as an argument.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OpcodeTest {
	// assembly text of words from several families, empty for a word no entry matches
	@Test
	public void ins_desc_gives_assembly_text(){
		assertEquals("add r1,r2,r3,#ff", Opcode.ins_desc(0x2123ff));
		assertEquals("mov r1,(r2>>04)&0x00ff", Opcode.ins_desc(0x712d04));
		assertEquals("ld r3,[r2],r2+=#04", Opcode.ins_desc(0xa31204));
		assertEquals("mov r1,#abcd", Opcode.ins_desc(0xe1abcd));
		assertEquals("copAES", Opcode.ins_desc(0xf54000));
		// The jmp text is checked through parse and print, and its label l_0e3d carries the same
		// 0xe3d that jump_target must return below.
		assertEquals("jmp l_0e3d", Opcode.parse(0xd0e31d).print(0xd0e31d));
		assertEquals("", Opcode.ins_desc(0x000000));
	}

	// branch targets, from one field and from the split jmp fields
	@Test
	public void jump_target_of_branches(){
		Opcode.Decoder j = Opcode.parse(0x8c0123);
		assertTrue(j.is_jump());
		assertEquals(0x123, j.jump_target(0x8c0123));
		Opcode.Decoder jmp = Opcode.parse(0xd0e31d);
		assertTrue(jmp.is_jump());
		assertEquals(0xe3d, jmp.jump_target(0xd0e31d));
		Opcode.Decoder jmp_reg = Opcode.parse(0x840200);
		assertFalse(jmp_reg.is_jump());
		// jump_target reports -1 when there is no target, both for this non-jump branch word and
		// for an add word.
		assertEquals(-1, jmp_reg.jump_target(0x840200));
		assertEquals(-1, Opcode.parse(0x2123ff).jump_target(0x2123ff));
	}

	@Test
	public void is_load_or_store_for_ld_and_st_only(){
		assertTrue(Opcode.parse(0xa31204).is_load_or_store());
		assertTrue(Opcode.parse(0xb01234).is_load_or_store());
		// This word decodes to neither ld nor st.
		assertFalse(Opcode.parse(0xc01033).is_load_or_store());
	}

	@Test
	public void get_component_reads_fields_of_the_format(){
		Opcode.Decoder add = Opcode.parse(0x2123ff);
		assertEquals(2, add.get_component(0x2123ff, "reg2"));
		assertEquals(0xff, add.get_component(0x2123ff, "imm8"));
		// -1 also marks a field name that the add format lacks.
		assertEquals(-1, add.get_component(0x2123ff, "shift"));
	}

	// rules the decoders rest on
	@Test
	public void more_fixed_bits_win_and_later_entry_wins_ties(){
		// tst (16 fixed bits) is listed after and (12)
		assertEquals("tst r1,r2", Opcode.ins_desc(0x401200));
		// and (11 fixed bits) is listed before mov with shift (6)
		assertEquals("and r1,r2,0x00ff", Opcode.ins_desc(0x712d00));
		// bitset and mov reg1,reg2&bitnum both have 11 fixed bits; bitset is later
		assertEquals("bitset r1,r2&0x01<<00", Opcode.ins_desc(0x712020));
	}

	@Test
	public void bitnum_prints_as_mask_of_low_bits(){
		// Expected text shows bitnum as a mask: 0x001f has five low bits set, and a zero bitnum
		// gives 0x0000.
		assertEquals("mov r1,r2&0x001f", Opcode.ins_desc(0x7120a0));
		assertEquals("mov r1,r2&0x0000", Opcode.ins_desc(0x712000));
	}
}
