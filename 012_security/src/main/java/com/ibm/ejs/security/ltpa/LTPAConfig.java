package com.ibm.ejs.security.ltpa;

import com.ibm.ejs.sm.beans.RepositoryObject;

// the repository's LTPA settings; getAttributes fills an LTPAConfigAttributes
public interface LTPAConfig extends RepositoryObject
{
}
