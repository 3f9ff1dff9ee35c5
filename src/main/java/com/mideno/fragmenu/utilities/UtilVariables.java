package com.mideno.fragmenu.utilities;

/**
 * Base URLs shared by the request code.
 */
public class UtilVariables {

    public static final String URL = System.getProperty("backend.url", "https://backend.example"); // base url of the backend API
    public static final String OSRMURL = System.getProperty("osrm.url", "http://osrm.example"); // base url for OSRM API

}
