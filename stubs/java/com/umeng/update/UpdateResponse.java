/*
 * Stand-in for the Umeng update SDK's UpdateResponse (com.umeng.update). Not the real SDK: the
 * update stand-in never finds a new version, so no response carries one.
 */
package com.umeng.update;

public class UpdateResponse {
}
