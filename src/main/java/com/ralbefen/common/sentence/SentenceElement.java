/*
 * Holds one field's layout as plain values, with a getter and setter for each and no checks. Every
 * String starts null, every int 0 and both booleans false until set, and a setter takes any value,
 * even a negative start or length.
 */
package com.ralbefen.common.sentence;

/**
 * One field of a sentence format, as a row of nvmpssentenceformat.
 */
public class SentenceElement {
	private String sSentenceCode;
	private String sSentencePart;
	private int iFieldSeq;
	private String sFieldId;
	private String sFieldName;
	private int iFieldStart;
	private int iFieldLength;
	private int iFieldLogicalLength;
	private String sFieldType;
	private String sFieldPattern;
	private boolean bArrayYn;
	private boolean isDebug;

	/**
	 * The accessor names keep each field's type prefix. Under the JavaBeans rule, a name whose
	 * first two letters are capitals stays as it is, so the property here is SSentenceCode, not
	 * sSentenceCode, and a mapping by property name must use that spelling.
	 */
	public String getSSentenceCode() { return sSentenceCode; }
	public void setSSentenceCode(String s) { sSentenceCode = s; }
	public String getSSentencePart() { return sSentencePart; }
	public void setSSentencePart(String s) { sSentencePart = s; }
	public int getIFieldSeq() { return iFieldSeq; }
	public void setIFieldSeq(int i) { iFieldSeq = i; }
	public String getSFieldId() { return sFieldId; }
	public void setSFieldId(String s) { sFieldId = s; }
	public String getSFieldName() { return sFieldName; }
	public void setSFieldName(String s) { sFieldName = s; }
	public int getIFieldStart() { return iFieldStart; }
	public void setIFieldStart(int i) { iFieldStart = i; }
	public int getIFieldLength() { return iFieldLength; }
	public void setIFieldLength(int i) { iFieldLength = i; }
	public int getIFieldLogicalLength() { return iFieldLogicalLength; }
	public void setIFieldLogicalLength(int i) { iFieldLogicalLength = i; }
	public String getSFieldType() { return sFieldType; }
	public void setSFieldType(String s) { sFieldType = s; }
	public String getSFieldPattern() { return sFieldPattern; }
	public void setSFieldPattern(String s) { sFieldPattern = s; }
	/**
	 * A boolean getter named with "is" gives the property BArrayYn.
	 */
	public boolean isBArrayYn() { return bArrayYn; }
	public void setBArrayYn(boolean b) { bArrayYn = b; }
	/**
	 * Unlike the other pairs, this one drops the prefix, so its property is debug.
	 */
	public boolean isDebug() { return isDebug; }
	public void setDebug(boolean b) { isDebug = b; }
}
