/*
 * A RegistryException; checkStopped throws it once stop has been called on the registry.
 */
package com.ibm.ejs.security.registry;

public class RegistryErrorException extends RegistryException
{
    public RegistryErrorException()
    {
    }

    public RegistryErrorException(String msg)
    {
        super(msg);
    }
}
