package com.mivorio.dev230101.app214423;

/** Marks a component that takes part in ad handling. */
public interface AdController {
}
