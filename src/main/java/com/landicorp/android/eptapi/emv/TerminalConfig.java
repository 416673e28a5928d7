/*
 * Holds a terminal's transaction configuration as fixed-size byte buffers, and its setters copy
 * caller data into those buffers through copyBytes. Three variable-length items pair a buffer with
 * a length field: the merchant name, TDOL and DDOL. The setter fills that length from the caller's
 * array length, and the getter uses it to cut a trimmed copy. Every other byte[] getter returns
 * the internal buffer itself, so writing into the returned array changes this object.
 */
package com.landicorp.android.eptapi.emv;

import com.landicorp.android.eptapi.utils.ByteUtils;
import com.landicorp.android.eptapi.utils.ReflectivePacket;

/**
 * 终端交易配置参数
 */
public class TerminalConfig extends ReflectivePacket{

	private byte[]  tTmID = new byte[8];
	private byte[]  tMerchantID = new byte[15];
	/**
	 * Byte count of the merchant name held in tMCHNAMELOC; setMerchantName sets it and
	 * getMerchantName reads it.
	 */
	private short  wMCHLOCLen;
	private byte[]  tMCHNAMELOC = new byte[256];
	private byte   tTmTransCateCode;
	private byte[]  tAppVerNo = new byte[2];
	private byte   cTmRmCheckFlg;
	private byte[]  tTAC_Denial = new byte[5];
	private byte[]  tTAC_Online = new byte[5];
	private byte[]  tTAC_Default = new byte[5];
	/**
	 * Length of the meaningful prefix of tTDOL, stored as a signed byte; getTDOL masks it with
	 * 0xFF so that values from 128 to 252 read back correctly.
	 */
	private byte   cLenTDOL;
	private byte[]  tTDOL = new byte[252];
	/**
	 * Length for tDDOL, kept and read the same way as cLenTDOL.
	 */
	private byte   cLenDDOL;
	private byte[]  tDDOL = new byte[252];
	private byte[]  tFloorLmt = new byte[11];
	private byte[]  tLmt = new byte[11];
	private byte[]  tPercent = new byte[3];
	private byte[]  tMaxPercent = new byte[3];
    
	@Override
	protected String[] fieldNames() {
		// Names all eighteen declared fields in declaration order.
		return new String[]{"tTmID","tMerchantID","wMCHLOCLen","tMCHNAMELOC",
				"tTmTransCateCode","tAppVerNo","cTmRmCheckFlg","tTAC_Denial",
				"tTAC_Online","tTAC_Default","cLenTDOL","tTDOL",
				"cLenDDOL","tDDOL","tFloorLmt","tLmt",
				"tPercent","tMaxPercent"};
	}
	
    @Override
	public Object clone() throws CloneNotSupportedException {
		return copy();
	}
	public TerminalConfig copy(){
		TerminalConfig result = null;
		try {
			result = (TerminalConfig) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		// Null comes back when super.clone throws, because the exception is only printed; clone
		// hands that null on unchanged.
		return result;
	}
    
    /**
	 * 获取终端机ID
	 */
	public byte[] getTmId() {
		// Returns the live 8-byte buffer, not a copy.
		return tTmID;
	}
	/**
	 * 设置终端机ID
	 * 
	 * 长度如果超过8，则取前8个字符为终端机ID;
	 * 如果没有8个字节，剩余数据填0
	 */
	public void setTmId(byte[] value) {
		copyBytes(tTmID,value);
	}
	/**
	 * 获取商户ID
	 */
	public byte[] getMerchantId() {
		return tMerchantID;
	}
	/**
	 * 设置商户ID
	 * 
	 * 长度如果超过15，则取前15个字符为商户ID；
	 * 如果没有15个字节，剩余数据填0
	 */
	public void setMerchantId(byte[]  value) {
		copyBytes(tMerchantID,value);
	}
	
	/**
	 * 获取商户名
	 * 
	 * 可能存在中文
	 */
	public String getMerchantName() {
		// Converts only the first wMCHLOCLen bytes of the 256-byte buffer.
		return toHex(ByteUtils.copyOfRange(tMCHNAMELOC,0,wMCHLOCLen));
	}
	/**
	 * 设置商户名
	 * 
	 * 可能存在中文，
	 * 长度如果超过256，则取前256字节为商户名；
	 * 如果没有256字节，剩余数据填0
	 */
	public void setMerchantName(byte[]  value) {
		// The length is taken from the caller's array; getMerchantName reads that many bytes.
		wMCHLOCLen = (short)value.length;
		copyBytes(tMCHNAMELOC,value);
	}
	/**
	 * 获取终端交易类别码
	 */
	public byte getTransCateCode() {
		return tTmTransCateCode;
	}
	/**
	 * 设置终端交易类别码
	 */
	public void setTransCateCode(byte  value) {
		this.tTmTransCateCode = value;
	}
	/**
	 * 获取应用版本号
	 */
	public byte[] getAppVerNo() {
		return tAppVerNo;
	}
	/**
	 * 设置应用版本号
	 */
	public void setAppVerNo(byte[] value) {
		copyBytes(tAppVerNo,value);
	}
	
	/**
	 * 获取终端风险管理检查标志
	 */
	public byte getRmCheckFlg() {
		return cTmRmCheckFlg;
	}
	/**
	 * 设置终端风险管理检查标志
	 */
	public void setRmCheckFlg(byte value) {
		this.cTmRmCheckFlg = value;
	}
	
	/**
	 * 获取终端拒绝行为代码
	 */
	public byte[] getTacDenial() {
		return tTAC_Denial;
	}
	/**
	 * 设置终端拒绝行为代码
	 */
	public void setTacDenial(byte[]  value) {
		copyBytes(tTAC_Denial,value);
	}
	
	/**
	 * 获取终端在线行为代码
	 */
	public byte[] getTacOnline() {
		return tTAC_Online;
	}
	/**
	 * 设置终端在线行为代码
	 */
	public void setTacOnline(byte[]  value) {
		copyBytes(tTAC_Online,value);
	}
	/**
	 * 获取终端缺省行为代码
	 */
	public byte[] getTacDefault() {
		return tTAC_Default;
	}
	/**
	 * 设置终端缺省行为代码
	 */
	public void setTacDefault(byte[] value) {
		copyBytes(tTAC_Default,value);
	}
	
	/**
	 * 获取交易证书数据对象列表
	 */
	public byte[] getTDOL() {
		return  ByteUtils.copyOfRange(tTDOL,0,cLenTDOL & 0xFF);
	}
	/**
	 * 设置交易证书数据对象列表
	 * 
	 * 长度不能超过252字节，如果超过252，则填入前252长度数据，余下数据丢弃；
	 * 如果没有252个字节，剩余数据填0
	 */
	public void setTDOL(byte[] tDOLBuff) {
		// Example: a 200-byte TDOL gives 200 & 0xff = 200, which casts to the byte -56; getTDOL
		// computes -56 & 0xFF = 200 and returns those 200 bytes.
		cLenTDOL =(byte) (tDOLBuff.length & 0xff);
		this.copyBytes(this.tTDOL,tDOLBuff);
	}
	
	/**
	 * 获取终端最低限额
	 */
	public byte[] getFloorLmt() {
		// Like the other fixed buffers, the 11-byte floor limit is returned as is, with no length
		// trimming.
		return tFloorLmt;
	}
	/**
	 * 设置终端最低限额
	 */
	public void setFloorLmt(byte[] value) {
		copyBytes(tFloorLmt,value);
	}
	
	/**
	 * 获取动态数据认证数据对象列表
	 */
	public byte[] getDDOL() {
		// Only the first cLenDDOL bytes are copied out, so bytes past that length stay hidden from
		// callers.
		return ByteUtils.copyOfRange(tDDOL,0,cLenDDOL & 0xFF);
	}
	/**
	 * 设置动态数据认证数据对象列表
	 * 
	 * 长度不能超过252字节，如果超过252，则填入前252长度数据，余下数据丢弃；
	 * 如果没有252个字节，剩余数据填0
	 */
	public void setDDOL(byte[] DDOLBuff) {
		cLenDDOL = (byte) (DDOLBuff.length & 0xff);
		copyBytes(tDDOL,DDOLBuff);
	}
	/**
	 * 获取偏置随机选择的阈值
	 */
	public byte[] getLmt() {
		return tLmt;
	}
	/**
	 * 设置偏置随机选择的阈值
	 */
	public void setLmt(byte[] value) {
		copyBytes(tLmt,value);
	}
	/**
	 * 获取目标百分数
	 */
	public byte[] getPercent() {
		return tPercent;
	}
	/**
	 * 设置目标百分数
	 */
	public void setPercent(byte[] value) {
		copyBytes(tPercent,value);
	}
	/**
	 * 获取最大目标百分数
	 */
	public byte[] getMaxPercent() {
		return tMaxPercent;
	}
	/**
	 * 设置最大目标百分数
	 */
	public void setMaxPercent(byte[] value) {
		copyBytes(tMaxPercent,value);
	}
}
