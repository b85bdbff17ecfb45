/*
 * Callbacks a reply view implements to refresh applied state, replies, reply input and reply
 * count.
 */
package com.brilarix.ui;

public interface BaseReplyUtils {

	void updateApplied(boolean applied);

	void showReplies(boolean forceShow);

	void addScrollViewListener();

	void updateReplyInput(String userName, long uid);

	void updateReplyNumber(int replyNumber);
}
