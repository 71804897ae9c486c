/*
 * Mutable holder for a numeric result code, a message and an untyped data payload, with plain
 * getters and setters and no checks on any value.
 */
package cn.dratelor.jovisionsocket.pojo;

public class ResponseInfo {
	private int code;
	private String retMsg;
	private Object dataObject;

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getRetMsg() {
		return retMsg;
	}

	public void setRetMsg(String retMsg) {
		this.retMsg = retMsg;
	}

	public Object getDataObject() {
		return dataObject;
	}

	public void setDataObject(Object dataObject) {
		this.dataObject = dataObject;
	}
}
