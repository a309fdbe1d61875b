/*
 * Declares an empty class with no fields or methods.
 */
package com.brirovex.pizzahotbite;

public class GCMIntentService  {
}
