/*
 * Plain Cloneable holder for a parameter's kind, length and name; unlike the ReflectivePacket
 * classes it declares no fieldNames, and its setters store values unchanged.
 */
package com.landicorp.android.eptapi.emv;

/**
 * 公钥、卡参数/AID参数基本信息
 */
public class ParamBase implements Cloneable{

	/**
	 * 明文
	 */
	public static final int KIND_PLAIN = 0;
	/**
	 * 密文
	 */
	public static final int KIND_CIPHER = 1;


	/**
	 * 参数类型
	 * </br>参见KIND_*
	 */
	private int   kind;
	/**
	 * 参数长度
	 */
	private int   length;
	/**
	 * 参数名
	 * </br>AID参数为特定AID
	 */
	private String  name;



	public ParamBase(){}

	
    
	@Override
	public Object clone() throws CloneNotSupportedException {
		return copy();
	}
	public ParamBase copy(){
		ParamBase result = null;
		try{
			// Object.clone copies the three fields and shares the name String with the copy;
			// because the class implements Cloneable, this catch is not reached.
			result = (ParamBase) super.clone();
		}catch(CloneNotSupportedException ex){
			ex.printStackTrace();
		}
		return result;
	}

	/**
	 * 参数类型
	 */
	public int getKind() {
		return kind;
	}
	/**
	 * 参数类型
	 */
	public void setKind(int paramKind) {
		// Nothing ties the value to KIND_PLAIN or KIND_CIPHER; any int is kept.
		this.kind = paramKind;
	}
	/**
	 * 参数长度
	 */
	public int getLength() {
		return length;
	}
	/**
	 * 参数长度
	 */
	public void setLength(int length) {
		this.length = length;
	}
	/**
	 * 参数名称
	 * </br>AID参数为特定AID
	 */
	public String getName() {
		return name;
	}
	/**
	 * 参数名称
	 * </br>AID参数为特定AID
	 */
	public void setName(String name) {
		this.name = name;
	}

}
