// Stand-in for Firebase Storage's StorageReference, which no registry here serves: BaixarGPWS
// only declares a field of this type and never calls it.
package com.google.firebase.storage;

public class StorageReference {
}
