/*
 * Serializable parameters for a file merge request: file name, chunk count, sn, MD5 text, total
 * size and user id, each in a private field with a getter and setter.
 */
package com.veldatix.screenrecord2.aidlfileupload.upload.params;

import java.io.Serializable;

public class MergeFileParam implements Serializable {
	/**
	 * A fixed serialVersionUID keeps instances that were serialized earlier readable as long as
	 * the fields stay compatible.
	 */
	private static final long serialVersionUID = 1L;
	private String filename;
	private int chunks;
	private String sn;
	private String filemd5;
	private long totalsize;
	private String userid;

	public String getFilename() {
		return filename;
	}
	public void setFilename(String filename) {
		this.filename = filename;
	}

	public int getChunks() {
		return chunks;
	}
	public void setChunks(int chunks) {
		this.chunks = chunks;
	}

	public String getSn() {
		return sn;
	}
	public void setSn(String sn) {
		this.sn = sn;
	}

	public String getFilemd5() {
		return filemd5;
	}
	public void setFilemd5(String filemd5) {
		this.filemd5 = filemd5;
	}

	public long getTotalsize() {
		return totalsize;
	}
	public void setTotalsize(long totalsize) {
		this.totalsize = totalsize;
	}

	public String getUserid() {
		return userid;
	}
	public void setUserid(String userid) {
		this.userid = userid;
	}
}
