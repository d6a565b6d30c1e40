package com.zoho.instrument.agent;

import com.zoho.instrument.Call;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The call started on an object ("start"), found again by "continue" and "complete" on the same
 * object. The object is held weakly.
 */
public class CallReferenceHandler {

	private static Map<Object, Call> references = Collections.synchronizedMap(new WeakHashMap<Object, Call>());

	public static void addRef(Object owner, Call call) {
		references.put(owner, call);
	}

	public static Call getRef(Object owner) {
		return references.get(owner);
	}
}
