package com.ralbefen.common.sql;

/** Test codec loaded by the short name "TEST": stores strings reversed. */
public class iCodec_TEST implements iCodec {
	public String encode(String s) {
		return new StringBuilder(s).reverse().toString();
	}

	public String decode(String s) {
		return new StringBuilder(s).reverse().toString();
	}
}
