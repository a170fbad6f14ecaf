/*
 * Stand-in for tel.schich.libdatachannel.IceState. ProjectionPeer only logs a state's name() and the
 * stand-in reports no states, so no constant is named here.
 */
package tel.schich.libdatachannel;

public enum IceState {}
