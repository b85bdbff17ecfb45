/*
 * Lets a host tell a fragment when it becomes visible.
 */
package com.brilarix.ui.Fragment;

public interface IPreLoadFragmentUtils {
	public void setUserVisible(boolean userVisible);
}
