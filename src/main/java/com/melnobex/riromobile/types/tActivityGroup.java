/*
 * Groups activities that share a group id in an order's activity string.
 */
package com.melnobex.riromobile.types;

import java.util.List;

public class tActivityGroup
{
    public String Id = "";
    public String Description = "";
    public List<tActivity> Activities = null;
}
