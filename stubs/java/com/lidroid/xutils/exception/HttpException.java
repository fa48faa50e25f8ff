// Stand-in for xUtils 2 (com.lidroid.xutils), which no registry serves.
package com.lidroid.xutils.exception;

/** An I/O error or a non-2xx status of a request. */
public class HttpException extends Exception
{
	public HttpException(String msg, Throwable cause)
	{
		super(msg, cause);
	}
}
