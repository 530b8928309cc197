/*
 * Contract for asking which versions of a message class are compatible.
 */
package uk.co.cybenex.aptitude.serialization;

public interface IMessageCompatibilityServiceProvider
{
    int GetHighestCompatibleVersion(Class<?> classInfo);

    boolean IsClientSupportVersion(Class<?> classInfo, int version);
}
