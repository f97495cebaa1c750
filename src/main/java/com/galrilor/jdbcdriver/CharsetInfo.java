package com.galrilor.jdbcdriver;

class CharsetInfo {
	private final String charset;

	CharsetInfo(String charset) {
		this.charset = charset;
	}

	String getCharset() {
		return charset;
	}
}
