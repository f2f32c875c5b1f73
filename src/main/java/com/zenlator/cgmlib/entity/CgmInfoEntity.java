package com.zenlator.cgmlib.entity;

/**
 * Device information class handed to CgmParser.
 */
public class CgmInfoEntity {
}
