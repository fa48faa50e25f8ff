// Stand-in for xUtils 2 (com.lidroid.xutils), which no registry serves.
package com.lidroid.xutils.http;

/** Extra request parameters; the code passes none. */
public class RequestParams
{
}
