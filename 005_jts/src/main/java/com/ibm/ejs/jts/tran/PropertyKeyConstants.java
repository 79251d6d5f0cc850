package com.ibm.ejs.jts.tran;

/**
 * The keys of the system properties, set by EventProperty.init.
 */
final class PropertyKeyConstants
{
  PropertyKey GLOBAL_IDENTIFIER;
  PropertyKey APPLICATION_PROPERTIES;
  PropertyKey SYSTEM_PROPERTIES;
  PropertyKey DIRECT_PARTICIPANT_LIST;
  PropertyKey INDIRECT_PARTICIPANT_LIST;
  PropertyKey FAMILY_PARTICIPANT_LIST;
  PropertyKey BEGINNER_APPLICATION;
  PropertyKey FAMILY_BEGIN_TIME;
}
