package com.ibm.ejs.jts.tran;

/**
 * One address of a site, with the service that reaches it.
 */
final class SiteAddress
{
  TrComm commService;
  Address address;
  private boolean addressMatchesReplies;

  SiteAddress(TrComm commService, Address address)
  {
    this.commService = commService;
    this.address = address;
  }

  boolean addressMatchesReplies() { return addressMatchesReplies; }
  void setAddressMatchesReplies() { addressMatchesReplies = true; }
}
