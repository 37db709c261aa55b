package com.lorletra.propttsdk;

public final class R
{
  private R()
  {
  }
}
