package com.lanveto.ai.pel.operator.wrapper;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One value of a connection handed to a Python function. An encrypted value is the standard Base64 of IV, cipher
 * text and tag (see PythonOperatorConnectionEncryptor).
 */
public class PythonFunctionConnectionParam {

	private final String key;
	private final String value;
	private final boolean encrypted;

	public PythonFunctionConnectionParam(String key, String value, boolean encrypted) {
		this.key = key;
		this.value = value;
		this.encrypted = encrypted;
	}

	@JsonProperty
	public String getKey() {
		return key;
	}

	@JsonProperty
	public String getValue() {
		return value;
	}

	@JsonProperty
	public boolean isEncrypted() {
		return encrypted;
	}

	@Override
	public String toString() {
		// the value is left out, it may be a secret
		return "PythonFunctionConnectionParam{key='" + key + "', encrypted=" + encrypted + '}';
	}
}
