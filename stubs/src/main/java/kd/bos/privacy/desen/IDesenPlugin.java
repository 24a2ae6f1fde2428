// Stand-in for the host platform: a desensitization extension plugin, asked per operation type.
package kd.bos.privacy.desen;

public interface IDesenPlugin {
    DesenStrategy getDesenStrategyByList(DesenContextArgs args);

    DesenStrategy getDesenStrategyByForm(DesenContextArgs args);

    DesenStrategy getDesenStrategyByPrint(DesenContextArgs args);

    DesenStrategy getDesenStrategyByExport(DesenContextArgs args);
}
