/*
 * Holds the status answer that backend calls return. Callers parse it with Gson and compare
 * getStatusCode() with 200. The three constructors set the status and message, and optionally the
 * user.
 */
package com.mideno.fragmenu.entity;

/**
 * The status body the backend answers with: statusCode, a message (the token after a login) and,
 * for a login, the user.
 */
public class ApiResponse
{
    /**
     * A primitive int, so it reads 0 when the JSON has no statusCode, and 0 never equals 200.
     */
    private int statusCode;
    private String message;
    private User user;

    public ApiResponse()
    {
    }

    public ApiResponse(int statusCode, String message)
    {
        this.statusCode = statusCode;
        this.message = message;
    }

    public ApiResponse(int statusCode, String message, User user)
    {
        this.statusCode = statusCode;
        this.message = message;
        this.user = user;
    }

    public int getStatusCode()
    {
        return statusCode;
    }

    public void setStatusCode(int statusCode)
    {
        this.statusCode = statusCode;
    }

    public String getMessage()
    {
        return message;
    }

    public void setMessage(String message)
    {
        this.message = message;
    }

    public User getUser()
    {
        return user;
    }

    public void setUser(User user)
    {
        this.user = user;
    }

    /**
     * Prints the user through that object's own toString.
     */
    @Override
    public String toString()
    {
        return "ApiResponse{" +
                "statusCode=" + statusCode +
                ", message='" + message + '\'' +
                ", user=" + user +
                '}';
    }
}
