/*
 * Takes a new list of user search results and stops a refresh indicator.
 */
package com.brilarix.ui.Fragment;

import com.brilarix.msg.UserSearchResult;

import java.util.ArrayList;

public abstract interface ISearchResultBase {
	public abstract void update(ArrayList<UserSearchResult> listUserData);

	public void stopRefreshProgressBar();
}
