/*
 * Reads CMS signed files, pulls out a receipt text that sits in front of a nested signed file,
 * formats the receipt fields, saves the inner file and its signed envelope, and reports signer
 * certificates after verifying each signature. All reads go through getBytesFromFile. The instance
 * fields are shared state: conteudoRecibo sets tamanhoRecibo and nomeArquivo, and conteudoArquivo
 * and salvar depend on them. So conteudoRecibo must run first, on the same instance and the same
 * file.
 */
package br.lorsano.jus.vr;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Security;
import java.security.cert.CertStore;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessable;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class FileUtils {

	/**
	 * Number of bytes of the receipt header plus its delimiter, set by conteudoRecibo. It stays
	 * zero until then, so conteudoArquivo would copy no receipt bytes and treat the whole content
	 * as the inner signed data.
	 */
	private int	tamanhoRecibo	= 0;
	/**
	 * Second field of the receipt, used by salvar as the output name; empty until conteudoRecibo
	 * runs.
	 */
	private String nomeArquivo = "";


	   public static byte[] getBytesFromFile(File file) throws IOException {
		   
			// Get the size of the file
			InputStream is = new FileInputStream(file);
			// The array is sized from the length reported before reading, so the loop below fills
			// exactly that many bytes.
			long length = file.length();
			
			// Create the byte array to hold the data
			byte[] bytes = new byte[(int) length];
			
			// Read in the bytes
			int offset = 0;
			int numRead = 0;
			// read may return fewer bytes than asked for, so the loop moves offset forward until
			// the array is full or read returns -1 at end of stream.
			while (offset < bytes.length
					&& (numRead = is.read(bytes, offset, bytes.length - offset)) >= 0) {
				offset += numRead;
			}
			
			// Ensure all the bytes have been read in
			if (offset < bytes.length) {
				// The loop ended on -1 before the array was full, so the file gave fewer bytes
				// than its reported length.
				throw new IOException("Could not completely read file " + file.getName());
			}
			
			// Close the input stream and return bytes
			is.close();
			return bytes;
	    }	 
	   
	
	 public byte[] descompactarBytes(byte[] bytes) throws DataFormatException, IOException {  
		    Inflater decompressor = new Inflater();

		    decompressor.setInput(bytes);

		    ByteArrayOutputStream bos = new ByteArrayOutputStream(bytes.length);

		    byte[] buf = new byte[1024];
		    
		    while (!decompressor.finished()) {  
		      int count = decompressor.inflate(buf);  
		      // A zero count while the stream is unfinished and needs more input or a dictionary
		      // means the data is truncated; throwing here stops the loop from spinning forever.
		      if (count == 0 && !decompressor.finished() && (decompressor.needsInput() || decompressor.needsDictionary())) {
		    	  throw new DataFormatException("Dados compactados incompletos.");
		      }
		      bos.write(buf, 0, count);  
		    }
		    
		    bos.close();
		    
		    return bos.toByteArray();
		  }	 
	
	
	 public  String conteudoRecibo(File arquivo) throws Exception{
		 
		 	StringBuilder resultado = new StringBuilder("");
		 
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			
			// The signed content of the outer envelope is the receipt text followed directly by
			// the bytes of an embedded signed file.
			CMSSignedData dadosConteudo = new CMSSignedData(getBytesFromFile(arquivo));
			
			CMSProcessable conteudoReciboArquivo = dadosConteudo.getSignedContent();
			conteudoReciboArquivo.write(out);
			
			 byte[] byteTotalReciboArquivo = out.toByteArray();		
					 
			 ByteArrayOutputStream out2 = new ByteArrayOutputStream();
			
			 out2.write(byteTotalReciboArquivo);  	
			
			 	resultado.append("\n");
			
			 	// The text before the first ";#" selects the layout. Type "1" and type "2" use
			 	// different delimiter sets; the type 2 markers carry an extra "!@".
			 	String[] tipoRecibo = out2.toString().split(";#");
			 
				 String[] stParteComum = null;
				 String[] stParteProcessoMovimentacao = null;
				 String[] stParteFinal = null;
				 String[] stringDivisao = null;
			 
				 if(tipoRecibo[0].equals("1")){
					 stParteComum = out2.toString().split(";#;");
					 stParteProcessoMovimentacao = out2.toString().split("@#@");
					 stParteFinal = out2.toString().split("&#&");
					 // Decoding as ISO-8859-1 maps every byte to one char, so re-encoding the
					 // header gives its exact byte length. Adding 5 covers the "#@&!%" delimiter:
					 // a 120-byte header gives tamanhoRecibo 125, the offset where the inner
					 // signed data starts.
					 stringDivisao = out2.toString("ISO-8859-1").split("#@&!%");
					 tamanhoRecibo = stringDivisao[0].getBytes("ISO-8859-1").length+5;	
		 
				 }else if(tipoRecibo[0].equals("2")){
					 stParteComum = out2.toString().split(";#!@;");
					 stParteProcessoMovimentacao = out2.toString().split("@#@!@");
					 stParteFinal = out2.toString().split("&#!@&");
					 // The same calculation applies here, with 6 added for the six-character
					 // "#@&!%#" delimiter.
					 stringDivisao = out2.toString("ISO-8859-1").split("#@&!%#");
					 tamanhoRecibo = stringDivisao[0].getBytes("ISO-8859-1").length+6;
				 }
				 

				 // The last piece is skipped by length - 1, and only indices 0 to 2 are printed.
				 // For example, "1;#;ata.pdf;#;01/01;#;..." gives type 1, name ata.pdf and the
				 // receipt date.
				 for (int i = 0; stParteComum != null && i < stParteComum.length - 1; i++) {
					 switch (i) {
					 case 0:
						 resultado.append(" Tipo Recibo........: ").append(stParteComum[i]).append("\n");
						 break;
					 case 1:
						 resultado.append(" Nome Arquivo.......: ").append(stParteComum[i]).append("\n");
						 nomeArquivo = stParteComum[i];
						 break;
					 case 2:
						 resultado.append(" Data Recebimento...: ").append(stParteComum[i]).append("\n");
						 break;
					 default:
						 break;
					 }
				 }

				 resultado.append("\n");

				 // Pieces between "@#@" markers alternate: odd indices hold process numbers and
				 // even ones movement numbers. Index 0, the text before the first marker, is
				 // skipped, and so is the trailing piece.
				 for (int i = 1; stParteProcessoMovimentacao != null && i < stParteProcessoMovimentacao.length - 1; i++) {
					 if (i % 2 != 0) {
						 resultado.append(" Nº Processo.......: ").append(stParteProcessoMovimentacao[i]).append("\n");
					 } else {
						 resultado.append(" Nº Movimentação...: ").append(stParteProcessoMovimentacao[i]).append("\n");
					 }
				 }

				 // Appends the text between the first and second "&#&" (or "&#!@&") markers.
				 resultado.append("\n ").append(stParteFinal[1]);

				 return resultado.toString();
	 
		}
	 
	 
	 public void conteudoArquivo(String diretorio, File arquivo) throws Exception{
			
					
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			
			CMSSignedData dados = new CMSSignedData(getBytesFromFile(arquivo));
			
			CMSProcessable conteudoRecibo = dados.getSignedContent();
				conteudoRecibo.write(out);
			
			byte[] byteTotalReciboArquivo = out.toByteArray();		
					
			// The first tamanhoRecibo bytes are the receipt and the rest is parsed as a second CMS
			// signed structure.
			byte[] byteRecibo  = new byte[tamanhoRecibo];
				System.arraycopy(byteTotalReciboArquivo, 0, byteRecibo, 0, tamanhoRecibo);
					
			ByteArrayOutputStream outputRecibo = new ByteArrayOutputStream();
				outputRecibo.write(byteRecibo);
			
			byte[] byteArquivo = new byte[byteTotalReciboArquivo.length - tamanhoRecibo];
				System.arraycopy(byteTotalReciboArquivo, tamanhoRecibo, byteArquivo, 0, byteArquivo.length);		
					
			ByteArrayOutputStream outputArquivo = new ByteArrayOutputStream();
				
					CMSSignedData dadosArquivo = new CMSSignedData(byteArquivo);
					CMSProcessable conteudoArquivo = dadosArquivo.getSignedContent();
					
				conteudoArquivo.write(outputArquivo);
			
			// The first call writes the unwrapped inner file under nomeArquivo. The second writes
			// the DER encoding of the inner signed data as a .p7s file.
			salvar(diretorio, outputRecibo, outputArquivo, null);	
			

			byte[] conteudoAssinado = dadosArquivo.getEncoded(); 
			
			salvar(diretorio, outputRecibo, null, conteudoAssinado);

		}
	 
	 
	 public void salvar(String diretorio, ByteArrayOutputStream recibo, ByteArrayOutputStream arquivo, byte[] conteudoAssinado) throws Exception {

			// Each character that Windows rejects in file names becomes an underscore, so a name
			// like "a/b:c" is written as "a_b_c".
			String nome = nomeArquivo.replace("\\", "_").replace("/", "_").replace("|", "_").replace(":",
					"_").replace("*", "_").replace("?", "_").replace("\"", "_").replace("<", "_").replace(">", "_");

			// When both arquivo and conteudoAssinado are given, arquivo wins and only the plain
			// file is written.
			if (arquivo != null ) {
				File file				= new File(diretorio + File.separator + nome);
				FileOutputStream envfos	= new FileOutputStream(file);
					envfos.write(arquivo.toByteArray());
					envfos.close();
			} else if (conteudoAssinado != null) {
				// Only the text before the first dot is kept, so "ata.final.pdf" is saved as
				// "ata.p7s".
				StringTokenizer tokenizer = new StringTokenizer(nome,".");
				nome = tokenizer.nextToken();

				File file				= new File(diretorio + File.separator + nome + ".p7s");
				FileOutputStream envfos	= new FileOutputStream(file);
					envfos.write(conteudoAssinado);
					envfos.close();
			}

		}
	 	 
	 
	 public String infoSigner(byte[] bytesInfo) throws Exception{

		    // Registers Bouncy Castle so the "BC" provider lookups below resolve. Adding it again
		    // when it is already installed has no effect.
		    Security.addProvider(new BouncyCastleProvider());
		    StringBuffer resultado = new StringBuffer("");
			ByteArrayInputStream bIn = new ByteArrayInputStream(bytesInfo);
		    ASN1InputStream aIn = new ASN1InputStream(bIn);
		    CMSSignedData s = new CMSSignedData(ContentInfo.getInstance(aIn.readObject()));	
		    
		    // The certificates carried inside the signed data are the source used to find each
		    // signer's certificate by its SID.
		    CertStore certs = s.getCertificatesAndCRLs("Collection", "BC");      	
		    SignerInformationStore signers = s.getSignerInfos();			
		      
		    Collection c = signers.getSigners();
		    if (c.isEmpty()) {
		    	throw new Exception("\n\t Erro ao verificar assinatura.");
		    }
		    boolean infoRaiz = true;
		    
		    resultado.append(" Dados Certificado Emissor: \n");
		    
		      for (Iterator it = c.iterator(); it.hasNext();){		    	  
		        SignerInformation   signer  = (SignerInformation)it.next();
		        Collection          certCollection = certs.getCertificates(signer.getSID());
		          
		        Iterator certIt = certCollection.iterator();
		        // Only the first certificate that matches the SID is used for verification.
		        X509Certificate cert = (X509Certificate)certIt.next();

		        boolean result = signer.verify(cert, "BC");
		        
		        if (result) {
		        	System.out.println("Assinatura OK");
		            SimpleDateFormat FormatoData = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		            String token = "";
		            int aux = 0;
		            
		            // The issuer is printed only for the first signer, because infoRaiz is cleared
		            // at the end of each pass.
		            if(infoRaiz){	        	
				            StringTokenizer st = new StringTokenizer(cert.getIssuerDN().toString(),",");	        	
				            while(st.hasMoreTokens()){ 
				            	aux++; 
				            	token = st.nextToken(); 
				            	// The first four comma-separated parts of the issuer DN each go on
				            	// their own line, and any later parts share one line, separated by
				            	// two spaces.
				            	if((aux <= 4)){
				            		resultado.append(token).append("\n");
				            	}else{
				            		resultado.append(token).append("  ");
				            	}
				            }           	            
				            resultado.append("\n Dados Certificado do Assinante: ");
		            }

		            resultado.append("\n Serial Certificado: ").append(cert.getSerialNumber());
		            resultado.append("\n ").append(cert.getSubjectDN());
		            resultado.append("\n Válido a partir de ").append(FormatoData.format(cert.getNotBefore())).append(" até ").append(FormatoData.format(cert.getNotAfter())).append("\n");

		        }else {  
		            // Any signer that fails verification aborts the whole call. So the "ASSINATURA
		            // VÁLIDA" line is appended only when every signer verified.
		            throw new Exception("\n\t Erro ao verificar assinatura."); 
		          }   
		    
		        infoRaiz = false;
		        	        		    	
		      }
		      
		   resultado.append("\n\tASSINATURA VÁLIDA.\n");
		    
		    return resultado.toString();	    
	 }
	 
	 
	 public String informacoesAssinatura(File arquivo) throws Exception{		 
		 
			// Reads the whole file and passes its DER bytes to infoSigner.
			return infoSigner(getBytesFromFile(arquivo));
	 }
 
	 
	 public File conteudoArquivoP7s(String tmpdir, File arquivo) throws IOException, CMSException {
		 
		 	ByteArrayOutputStream outputArquivo = new ByteArrayOutputStream();
			CMSSignedData dados = new CMSSignedData(getBytesFromFile(arquivo));
			CMSProcessable conteudoArquivo = dados.getSignedContent();
				conteudoArquivo.write(outputArquivo);
			
			// Drops ".p7s" from the name and adds a "temp" prefix, so "laudo.pdf.p7s" becomes
			// "templaudo.pdf" inside tmpdir.
			String stNomeArquivo 	= "temp" + arquivo.getName().replace(".p7s", "");
			
			File file				= new File(tmpdir + File.separator + stNomeArquivo);
			FileOutputStream envfos	= new FileOutputStream(file);
					// The signed content is written directly to the file stream, and the returned
					// File points to that extracted content.
					conteudoArquivo.write(envfos);
					envfos.close();
					
			return file;
	 }
	 
}
