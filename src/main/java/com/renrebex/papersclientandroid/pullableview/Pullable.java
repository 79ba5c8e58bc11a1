package com.renrebex.papersclientandroid.pullableview;

/**
 * 可以被拉动的控件必须要实现的接口
 */
public interface Pullable {
	/**
	 * 判断是否可以上拉
	 * 
	 * @return
	 */
	boolean canPullUp();

	/**
	 * 判断是否可以下拉
	 * 
	 * @return
	 */
	boolean canPullDown();
}
