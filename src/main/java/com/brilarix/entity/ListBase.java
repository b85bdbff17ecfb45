package com.brilarix.entity;

import java.io.Serializable;

/**
 * Common base of the list row objects in msg (subjects, replies, sign-ups, businesses, videos,
 * user search results). It adds no members: equality is whatever each subclass defines, and a
 * subclass without equals compares by identity.
 */
public class ListBase implements Serializable {
	private static final long serialVersionUID = 1L;
}
