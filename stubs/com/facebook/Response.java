// Stand-in for the Facebook SDK 3.x sign-in service (not served here): the reply of a Request.
package com.facebook;

public class Response {
}
