package com.hp.nis.cfgmgr.drivers;

/**
 * Stand-in for the configuration-manager server's IFileTransferHandle: a handle to a secure file
 * transfer with a device.
 */
public interface IFileTransferHandle
{
}
