/*
 * Declares an empty final class with no members.
 */
package ch.weltador.comm.protocols.iec;

public final class IECProtocolConstants
{
}
