package com.ibm.ejs.cm.portability;

/**
 * The portability layer of Merant SequeLink databases.
 */
public class MerantPortabilityLayer
{
}
