package com.brilarix.backend;

import java.util.Map;

/**
 * Part of the stand-in for the app's server (see Backend): one request's parameters and body,
 * and the caller it comes from.
 */
public class Request {
	final Backend backend;
	final Map<String, String> params;
	final byte[] body;

	Request(Backend backend, Map<String, String> params, byte[] body) {
		this.backend = backend;
		this.params = params;
		this.body = body;
	}

	/** The parameter, or null when it was not sent. */
	public String str(String name) {
		return params.get(name);
	}

	/** A number parameter; 0 when it was not sent. */
	public long num(String name) throws Backend.Fail {
		String v = params.get(name);
		try {
			return v == null || v.isEmpty() ? 0 : Long.parseLong(v);
		} catch (NumberFormatException e) {
			throw new Backend.Fail(400, "bad " + name);
		}
	}

	public int integer(String name) throws Backend.Fail {
		return (int) num(name);
	}

	/** The signed-in caller: the user myUserId names, whose token matches when one is sent. */
	public User me() throws Backend.Fail {
		User u = backend.users.get(num("myUserId"));
		String token = str("token");
		if (u == null || (token != null && !token.equals(u.token))) {
			throw new Backend.Fail(1001, "not signed in");
		}
		if (u.blocked) {
			throw new Backend.Fail(1010, "account blocked");
		}
		if (u.forbidden) {
			throw new Backend.Fail(1012, "login forbidden");
		}
		return u;
	}

	/** The user the id names; 404 when there is none. */
	public User user(long id) throws Backend.Fail {
		User u = backend.users.get(id);
		if (u == null) {
			throw new Backend.Fail(404, "no user " + id);
		}
		return u;
	}
}
