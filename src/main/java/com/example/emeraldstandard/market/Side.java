/*
 * Which side of the book an order sits on: buying or selling.
 */
package com.example.emeraldstandard.market;

public enum Side { BUY, SELL }
