package com.hp.jcore.util;

/**
 * Stand-in for the configuration-manager server's PropertyDB, its private-data store. The driver
 * only hands it on, so it has no members here.
 */
public class PropertyDB
{
}
