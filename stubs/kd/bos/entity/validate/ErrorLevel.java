// Stand-in for the Cosmic platform's ErrorLevel: how severe a validation message is.
package kd.bos.entity.validate;

public enum ErrorLevel {
    FatalError, Error, Warning, Information
}
