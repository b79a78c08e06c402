package com.hp.nis.drivers.cfgmgr.filetransfer;

import com.hp.nis.cfgmgr.drivers.IFileTransferHandle;

/**
 * Stand-in for the configuration-manager server's SCPTransfer: the handle of a device that takes
 * secure copy. No transfer is made through it here.
 */
public class SCPTransfer implements IFileTransferHandle
{
}
