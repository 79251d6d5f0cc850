package org.omg.ExtendedNaming;

/**
 * An extended naming context.
 */
public interface NamingContext extends NamingContextOperations, org.omg.CosNaming.NamingContext
{
}
