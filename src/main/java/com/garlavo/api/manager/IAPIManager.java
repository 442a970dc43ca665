package com.garlavo.api.manager;

/**
 * This Interface show what function NLAPI can provide.
 */
public interface IAPIManager extends ICommonAPIManager, IMvpdAPIManager {
}
