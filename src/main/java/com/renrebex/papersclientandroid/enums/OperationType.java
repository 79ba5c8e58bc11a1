package com.renrebex.papersclientandroid.enums;

/**
 * 操作类型: EventBus 事件名、扫码方式和 Intent 附加数据的键
 */
public enum OperationType {

	Refresh("refresh"), // 刷新
	Register("register"), // 注册成功
	Device("device"), // 扫码取纸
	QuickGet("quickGet"), // 快速取纸
	Client("client"), // 扫描推荐人
	DeviceCode("deviceCode"); // 扫描设备编号

	private final String mValue;

	OperationType(String value) {
		mValue = value;
	}

	public String getValue() {
		return mValue;
	}
}
