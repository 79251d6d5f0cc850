package com.ibm.ejs.jts.jts;

/**
 * Holder of the values shared by the controls of one service.
 */
class ControlSet
{
    static class Globals
    {
    }
}
