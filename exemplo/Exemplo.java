import java.io.File;

import br.lorsano.jus.vr.FileUtils;

/** Exemplo de uso: mostra o resumo e a assinatura de um recibo e salva o documento nele contido. */
public class Exemplo {

	/**
	 * Expects the receipt path as args[0] and an existing or creatable output folder as args[1].
	 */
	public static void main(String[] args) throws Exception {
		File recibo = new File(args[0]);
		FileUtils utils = new FileUtils();

		System.out.println(utils.conteudoRecibo(recibo));
		System.out.println(utils.informacoesAssinatura(recibo));

		// conteudoArquivo usa o tamanho e o nome que conteudoRecibo deixou no mesmo objeto
		new File(args[1]).mkdirs();
		utils.conteudoArquivo(args[1], recibo);
		System.out.println(" Documento e .p7s salvos em " + args[1]);
	}
}
