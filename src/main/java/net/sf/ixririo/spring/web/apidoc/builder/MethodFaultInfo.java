/*
 * Value holder for one fault code and its text, with equality and hash over both fields so
 * duplicates collapse in hash-based collections.
 */
package net.sf.ixririo.spring.web.apidoc.builder;

import java.util.Objects;

/**
 * One fault code and its text; equal when both are equal.
 */
public class MethodFaultInfo {
	private String code;
	private String string;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getString() {
		return string;
	}

	public void setString(String string) {
		this.string = string;
	}

	@Override
	public boolean equals(Object obj) {
		// Also rejects null; a null code or text equals only another null in the same field.
		if (!(obj instanceof MethodFaultInfo))
			return false;
		MethodFaultInfo other = (MethodFaultInfo) obj;
		return Objects.equals(code, other.code) && Objects.equals(string, other.string);
	}

	@Override
	public int hashCode() {
		return Objects.hash(code, string);
	}
}
