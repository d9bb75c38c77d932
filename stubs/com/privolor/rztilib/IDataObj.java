// Stand-in for the host framework com.privolor.rztilib, which is not to be had: the data object
// that the host passes to execute.
package com.privolor.rztilib;

public interface IDataObj {
}
