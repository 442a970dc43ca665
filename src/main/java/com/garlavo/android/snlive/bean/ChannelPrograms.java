/*
 * JSON bean for a list of programs. Each program keeps short-named string fields plus a numeric d,
 * and the toString methods render the data back as JSON-like text.
 */
package com.garlavo.android.snlive.bean;

import com.garlavo.android.common.parser.CommonParser;

import java.io.Serializable;

public class ChannelPrograms implements CommonParser.IJSONObject, Serializable {
	private static final long serialVersionUID = -3603803128855489197L;
	
	private Programs[] programs;
	
	public class Programs implements Serializable{

		private static final long serialVersionUID = 7801240556535610878L;

		private String sl;
		
		private Integer d;
		
		private String e;
		
		private String t;
		
		private String su;
		
		private String ed;

		public void setSl(String sl) {
			this.sl = sl;
		}

		public String getSl() {
			return sl;
		}

		public void setD(Integer d) {
			this.d = d;
		}

		public Integer getD() {
			return d;
		}

		public void setE(String e) {
			this.e = e;
		}

		public String getE() {
			return e;
		}

		public void setT(String t) {
			this.t = t;
		}

		public String getT() {
			return t;
		}

		public void setSu(String su) {
			this.su = su;
		}

		public String getSu() {
			return su;
		}

		public void setEd(String ed) {
			this.ed = ed;
		}

		public String getEd() {
			return ed;
		}
		
		@Override
		public String toString() {
			String jSl = "\"sl\" : \"" + sl + "\",";
			String jD = "\"d\" : " + arrToString(d) + ",";
			String jE = "\"e\" : \"" + e + "\",";
			String jT = "\"t\" : \"" + t + "\",";
			String jSu = "\"su\" : \"" + su + "\",";
			String jEd = "\"ed\" : \"" + ed + "\"";
			return "{" + jSl + jD + jE + jT + jSu + jEd + "}";
		}
		
		/**
		 * String concatenation turns a null into the text null.
		 */
		private String arrToString(Object obj){
			return obj + "";
		}
	}
	
	public void setPrograms(Programs[] programs) {
		this.programs = programs;
	}

	public Programs[] getPrograms() {
		return programs;
	}
	
	@Override
	public String toString() {
		// A null array prints as a bare null instead of brackets.
		String jProgrms = "\"programs\" : " + (programs != null ? arrToString(programs) : "null");
		return "{" + jProgrms + "}";
	}
	
	/**
	 * Joins the elements with commas inside brackets, using each element's toString. Two programs
	 * give [{...},{...}], and an empty array gives [].
	 */
	private String arrToString(Object[] arr){
		String newStr = "";
		newStr += "[";
		int len = arr.length;
		for(int i = 0; i < len; i ++){
			newStr += arr[i];
			if(i != len -1){
				newStr += ",";
			}
		}
		newStr += "]";
		
		return newStr;
	}

}
