/*
 * JSON bean holding an array of programs whose fields are all kept as raw strings and exposed
 * through getters only.
 */
package com.garlavo.android.snlive.bean;

import com.garlavo.android.common.parser.CommonParser;

import java.io.Serializable;

public class Programs implements CommonParser.IJSONObject, Serializable{

	private static final long serialVersionUID = 4426404276333329116L;

	/**
	 * Stays null unless the parser fills it.
	 */
	private Program[] programs;

	public Program[] getPrograms() {
		return programs;
	}
	
	/**
	 * Unlike ChannelPrograms.Programs, d is a String here and the class is static, so it carries
	 * no outer reference.
	 */
	public static class Program implements CommonParser.IJSONObject, Serializable{

		private static final long serialVersionUID = -7174779906458969805L;

		private String sl;

		private String su;

		private String d;

		private String e;

		private String t;

		private String ed;

		public String getSl() {
			return sl;
		}

		public String getSu() {
			return su;
		}

		public String getD() {
			return d;
		}

		public String getE() {
			return e;
		}

		public String getT() {
			return t;
		}

		public String getEd() {
			return ed;
		}
		
	}
}
