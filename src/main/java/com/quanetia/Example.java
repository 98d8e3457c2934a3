/*
 * Holds one example sentence with its text and the record locations and sizes of its two PNG
 * images, and converts it to and from bytes. serialize writes the fields with DataOutputStream,
 * and deSerializeFromInputStream reads them back in the same order.
 */
package com.quanetia;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class Example{
	boolean markedForDeletion = false;
	int exampleId = 0;
	String chin = "";
	String pinyin = "";
	String transl = "";
	
	int pngChinRsId = CardStore.NO_RECORD;
	int pngChinStore;
	int pngPinyinRsId = CardStore.NO_RECORD;
	int pngPinyinStore;
	
	int pngChinSize = 0;
	int pngPinyinSize = 0;
	
	/**
	 * The field order here must match deSerializeFromInputStream exactly; markedForDeletion is not
	 * written, and writeUTF throws if a string encodes to more than 65535 bytes.
	 */
	public byte[] serialize() throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dbos = new DataOutputStream(bos);
		
		dbos.writeInt(exampleId);
		dbos.writeUTF(chin);
		dbos.writeUTF(pinyin);
		dbos.writeUTF(transl);
		dbos.writeInt(pngChinRsId);
		dbos.writeInt(pngChinStore);
		dbos.writeInt(pngPinyinRsId);
		dbos.writeInt(pngPinyinStore);
		dbos.writeInt(pngChinSize);
		dbos.writeInt(pngPinyinSize);
		
		return bos.toByteArray();
	}

	/**
	 * Reads one record from the stream's current position and leaves the stream just after it, so
	 * several examples can be read in sequence.
	 */
	public static Example deSerializeFromInputStream(DataInputStream dbis) throws IOException {
		Example exmpl = new Example();
		
		exmpl.markedForDeletion = false;
		exmpl.exampleId = dbis.readInt();
		exmpl.chin = dbis.readUTF();
		exmpl.pinyin = dbis.readUTF();
		exmpl.transl = dbis.readUTF();
		exmpl.pngChinRsId = dbis.readInt();
		exmpl.pngChinStore = dbis.readInt();
		exmpl.pngPinyinRsId = dbis.readInt();
		exmpl.pngPinyinStore = dbis.readInt();
		exmpl.pngChinSize = dbis.readInt();
		exmpl.pngPinyinSize = dbis.readInt();
	
		return exmpl; 
	}
}
