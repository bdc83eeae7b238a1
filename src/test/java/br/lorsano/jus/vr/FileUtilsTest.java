/*
 * Checks FileUtils against CMS-signed receipts that are built once, before any test runs. The
 * setup registers Bouncy Castle, makes an RSA key and a certificate signed with that same key, and
 * signs DOCUMENTO with the content embedded. It then builds two receipts, each made of delimited
 * text followed by that signed document, signs the whole, and writes them under target/teste. The
 * tests read those files back to check the parsed summary, the extracted document and .p7s,
 * signature checking, .p7s content extraction and zlib inflation. All the static fields are filled
 * by criarDados, and every test relies on them and on the written files.
 */
package br.lorsano.jus.vr;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.CMSSignerDigestMismatchException;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.x509.X509V1CertificateGenerator;
import org.junit.BeforeClass;
import org.junit.Test;

public class FileUtilsTest {

	private static final byte[] DOCUMENTO = "conteudo do documento peticionado".getBytes();
	private static final File PASTA = new File("target/teste");

	private static KeyPair chaves;
	private static X509Certificate certificado;
	private static CertStore certificados;
	private static byte[] documentoAssinado;

	@BeforeClass
	public static void criarDados() throws Exception {
		// The provider must be registered before the "BC" lookups made later in this method and in
		// assinar.
		Security.addProvider(new BouncyCastleProvider());
		KeyPairGenerator gerador = KeyPairGenerator.getInstance("RSA");
		gerador.initialize(1024);
		chaves = gerador.generateKeyPair();

		X509V1CertificateGenerator gerCert = new X509V1CertificateGenerator();
		gerCert.setSerialNumber(BigInteger.valueOf(4242));
		gerCert.setIssuerDN(new X500Principal("CN=AC Teste,O=Tribunal"));
		gerCert.setSubjectDN(new X500Principal("CN=Advogado Teste"));
		// 86400000 ms is one day, so the certificate is valid from a day before the run until a
		// day after it.
		gerCert.setNotBefore(new Date(System.currentTimeMillis() - 86400000L));
		gerCert.setNotAfter(new Date(System.currentTimeMillis() + 86400000L));
		gerCert.setPublicKey(chaves.getPublic());
		gerCert.setSignatureAlgorithm("SHA1WithRSA");
		// The certificate is signed with its own private key, even though the issuer DN differs
		// from the subject DN.
		certificado = gerCert.generate(chaves.getPrivate(), "BC");
		certificados = CertStore.getInstance("Collection",
				new CollectionCertStoreParameters(Collections.singletonList(certificado)), "BC");

		PASTA.mkdirs();
		// This must run before recibo is called, because recibo appends documentoAssinado.
		documentoAssinado = assinar(DOCUMENTO);
		// Type 1 uses ";#;" between fields and lists two process/movement pairs; type 2 below uses
		// ";#!@;" and a name with an extra dot.
		gravar("recibo1.p7s", recibo("1;#;peticao.pdf;#;10/12/2026 14:30;#;@#@0001234-56.2026@#@987@#@0007654-32.2026@#@988@#@&#&Recebido com sucesso&#&#@&!%"));
		// texto em ISO-8859-1: o tamanho do recibo não pode depender do charset padrão
		gravar("recibo2.p7s", recibo("2;#!@;peticao.final.pdf;#!@;11/12/2026 09:00;#!@;@#@!@0001234-56.2026@#@!@989@#@!@&#!@&Recebido às 09:00&#!@&#@&!%#"));
	}

	private static byte[] assinar(byte[] conteudo) throws Exception {
		CMSSignedDataGenerator gerador = new CMSSignedDataGenerator();
		gerador.addSigner(chaves.getPrivate(), certificado, CMSSignedDataGenerator.DIGEST_SHA1);
		gerador.addCertificatesAndCRLs(certificados);
		// Passing true encapsulates the content, so the extraction and verification methods find
		// the signed bytes inside the file.
		return gerador.generate(new CMSProcessableByteArray(conteudo), true, "BC").getEncoded();
	}

	/**
	 * A receipt is the text's bytes followed directly by the signed document, and that whole
	 * sequence is signed again.
	 */
	private static byte[] recibo(String texto) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(texto.getBytes("ISO-8859-1"));
		out.write(documentoAssinado);
		return assinar(out.toByteArray());
	}

	private static File gravar(String nome, byte[] bytes) throws Exception {
		File file = new File(PASTA, nome);
		FileOutputStream fos = new FileOutputStream(file);
		fos.write(bytes);
		fos.close();
		return file;
	}

	@Test
	public void resumoReciboTipo1() throws Exception {
		assertEquals("\n Tipo Recibo........: 1\n Nome Arquivo.......: peticao.pdf\n Data Recebimento...: 10/12/2026 14:30\n\n"
				+ " Nº Processo.......: 0001234-56.2026\n Nº Movimentação...: 987\n"
				+ " Nº Processo.......: 0007654-32.2026\n Nº Movimentação...: 988\n\n Recebido com sucesso",
				new FileUtils().conteudoRecibo(new File(PASTA, "recibo1.p7s")));
	}

	@Test
	public void salvaDocumentoDoReciboTipo2() throws Exception {
		File saida = new File(PASTA, "saida");
		saida.mkdirs();
		FileUtils utils = new FileUtils();
		File recibo = new File(PASTA, "recibo2.p7s");
		// conteudoRecibo has to be called on this same object before conteudoArquivo, which
		// depends on what it leaves behind.
		assertTrue(utils.conteudoRecibo(recibo).contains("Nº Movimentação...: 989"));
		utils.conteudoArquivo(saida.getPath(), recibo);
		assertArrayEquals(DOCUMENTO, FileUtils.getBytesFromFile(new File(saida, "peticao.final.pdf")));
		assertArrayEquals(documentoAssinado, FileUtils.getBytesFromFile(new File(saida, "peticao.p7s")));
	}

	@Test
	public void verificaAssinatura() throws Exception {
		String info = new FileUtils().informacoesAssinatura(new File(PASTA, "recibo1.p7s"));
		assertTrue(info, info.contains("CN=AC Teste") && info.contains("CN=Advogado Teste")
				&& info.contains("Serial Certificado: 4242") && info.contains("ASSINATURA VÁLIDA"));

		byte[] alterado = documentoAssinado.clone();
		// With ISO-8859-1 each character maps to one byte, so the string index locates the byte to
		// change and the SHA-1 digest no longer matches.
		alterado[new String(alterado, "ISO-8859-1").indexOf("documento")] = 'D';
		try {
			new FileUtils().informacoesAssinatura(gravar("alterado.p7s", alterado));
			fail("conteúdo alterado aceito");
		} catch (CMSSignerDigestMismatchException e) {
		}

		// This generator has certificates but no signer, so the signer set is empty and infoSigner
		// is expected to fail with its own message.
		CMSSignedDataGenerator semAssinante = new CMSSignedDataGenerator();
		semAssinante.addCertificatesAndCRLs(certificados);
		try {
			new FileUtils().infoSigner(semAssinante.generate(new CMSProcessableByteArray(DOCUMENTO), true, "BC").getEncoded());
			fail("arquivo sem assinatura aceito");
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Erro ao verificar assinatura"));
		}
	}

	@Test
	public void extraiConteudoP7s() throws Exception {
		File temp = new FileUtils().conteudoArquivoP7s(PASTA.getPath(), gravar("documento.p7s", documentoAssinado));
		// The output goes in the given folder, named "temp" plus the input name without ".p7s":
		// documento.p7s becomes tempdocumento.
		assertEquals(new File(PASTA, "tempdocumento"), temp);
		assertArrayEquals(DOCUMENTO, FileUtils.getBytesFromFile(temp));
	}

	/**
	 * The timeout makes the test fail, rather than hang, if inflating bad input never finishes.
	 */
	@Test(timeout = 10000)
	public void descompactaBytes() throws Exception {
		Deflater compressor = new Deflater();
		compressor.setInput(DOCUMENTO);
		compressor.finish();
		byte[] buf = new byte[256];
		// deflate returns the number of bytes it wrote, and 256 bytes is enough for this short
		// text, so copyOf trims the buffer to the compressed stream.
		byte[] compactado = Arrays.copyOf(buf, compressor.deflate(buf));
		assertArrayEquals(DOCUMENTO, new FileUtils().descompactarBytes(compactado));
		try {
			// Plain text has no zlib header, so a DataFormatException is expected.
			new FileUtils().descompactarBytes(DOCUMENTO);
			fail("bytes que não são zlib aceitos");
		} catch (DataFormatException e) {
		}
		try {
			// Cutting 4 bytes removes the Adler-32 trailer that ends a zlib stream, so the stream
			// is incomplete.
			new FileUtils().descompactarBytes(Arrays.copyOf(compactado, compactado.length - 4));
			fail("bytes compactados truncados aceitos");
		} catch (DataFormatException e) {
		}
	}
}
