// Stand-in for the host platform: IValidatorHanlder.
package kd.bos.entity.validate;

public interface IValidatorHanlder {
}
