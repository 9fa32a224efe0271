/*
 * Supplies the user context that flag segmentation evaluates against.
 */
package com.telvovan.modules.segmentation.services;

import com.telvovan.modules.segmentation.entities.TelvovanUserContext;

public interface TelvovanUserContextProvider {

    TelvovanUserContext getUserContext();
}
