package com.ibm.ejs.cm.portability;

/**
 * The portability layer of Merant SequeLink to SQL Server databases.
 */
public class MerantMSSQLPortabilityLayer
{
}
