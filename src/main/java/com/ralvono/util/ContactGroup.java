/*
 * Holds a label, a list of names and a count; groups is one list shared by all callers.
 */
package com.ralvono.util;

import java.util.ArrayList;
import java.util.List;

public final class ContactGroup {
	public static List<ContactGroup> groups = new ArrayList<ContactGroup>();
	public String label;
	public List<String> names;
	public int count;
}
