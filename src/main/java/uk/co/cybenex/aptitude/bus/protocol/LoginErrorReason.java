/*
 * Enumerates reasons a login attempt can fail, from disabled or unconfigured security to bad
 * credentials and users already logged in.
 */
package uk.co.cybenex.aptitude.bus.protocol;

public enum LoginErrorReason
{
    SecurityServiceDisabled,
    NoBusinessSecurityDefined,
    BadPassword,
    UserNotFound,
    UserNotInRequestedGroup,
    NoDomainColumnDefined,
    NoGroupTableDefined,
    NoUserTableDefined,
    NoUserColumnDefined,
    UserLoggedIn,
    ExclusiveUserLoggedIn
}
