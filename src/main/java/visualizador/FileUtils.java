package visualizador;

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
import org.bouncycastle.cms.CMSProcessable;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/*
 * Classe que manipula o arquivo selecionado de acordo com as operações preteridas
 * pelo usuário.
 */
public class FileUtils
{
    private int tamanhoRecibo = 0;

    private String nomeArquivo = "";

    public FileUtils ()
    {
    }

    public static byte[] getBytesFromFile(File file) throws IOException
    {
        InputStream is = new FileInputStream(file);
        long length = file.length();
        byte[] bytes = new byte[(int) length];

        int offset = 0;
        int numRead = 0;
        try
        {
            while (offset < bytes.length && (numRead = is.read(bytes, offset, bytes.length - offset)) >= 0)
            {
                offset += numRead;
            }
        }
        finally
        {
            // fecha o stream.
            is.close();
        }

        if (offset < bytes.length)
        {
            throw new IOException("Could not completely read file " + file.getName());
        }

        return bytes;
    }

    /*
     * Descompacta os bytes recebidos e retorna os bytes descompactados.
     */
    public byte[] descompactarBytes(byte[] bytes) throws DataFormatException, IOException
    {
        Inflater decompressor = new Inflater();
        decompressor.setInput(bytes);
        // buffer de saida com o tamanho inicial dos bytes compactados.
        ByteArrayOutputStream bos = new ByteArrayOutputStream(bytes.length);
        byte[] buf = new byte[1024];
        // copia dos bytes descompactados pelo buffer.
        while (!decompressor.finished())
        {
            int count = decompressor.inflate(buf);
            if (count == 0 && decompressor.needsInput())
            {
                throw new DataFormatException("Dados compactados incompletos.");
            }
            bos.write(buf, 0, count);
        }
        bos.close();
        // retorna os bytes descompactados.
        return bos.toByteArray();
    }

    /*
     * Retorna o conteudo do recibo.
     */
    public String conteudoRecibo(File arquivo) throws Exception
    {
        StringBuffer resultado = new StringBuffer("");
        /*
         *  Recupera o conteudo do recibo.
         */
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // recupera o conteudo do ASN.1(SignedData => CMSSignedData(targetContentInfo) do envelope p7s.
        CMSSignedData dadosConteudo = new CMSSignedData(getBytesFromFile(arquivo));
        //recuper o conteudo do recibo e o conteudo do arquivo.
        CMSProcessable conteudoReciboArquivo = dadosConteudo.getSignedContent();
        conteudoReciboArquivo.write(out);
        resultado.append("\n");
        /*
         * Verifica o tipo do recibo ("1" ou "2").
         * Cada tipo de recibo tem um separador de campos diferente ";#;" ou ";#!@;"
         * O tipo de recibo é sempre o texto antes do primeiro ";#"
         */
        String[] tipoRecibo = out.toString().split(";#");
        String[] stParteComum = null;
        String[] stParteProcessoMovimentacao = null;
        String[] stParteFinal = null;
        String[] stringDivisao = null;
        if (tipoRecibo[0].equals("1"))
        {
            stParteComum = out.toString().split(";#;");
            stParteProcessoMovimentacao = out.toString().split("@#@");
            stParteFinal = out.toString().split("&#&");
            stringDivisao = out.toString().split("#@&!%");
            tamanhoRecibo = stringDivisao[0].getBytes().length + 5;
        }
        else
            if (tipoRecibo[0].equals("2"))
            {
                stParteComum = out.toString().split(";#!@;");
                stParteProcessoMovimentacao = out.toString().split("@#@!@");
                stParteFinal = out.toString().split("&#!@&");
                stringDivisao = out.toString().split("#@&!%#");
                tamanhoRecibo = stringDivisao[0].getBytes().length + 6;
            }
        for (int i = 0; i < stParteComum.length - 1; i++)
        {
            switch (i)
            {
                case 0: // Tipo Recibo.
                    resultado.append(" Tipo Recibo.............: " + stParteComum[i] + "\n");
                    break;
                case 1: // Nome Arquivo.
                    resultado.append(" Nome Arquivo..........: " + stParteComum[i] + "\n");
                    nomeArquivo = stParteComum[i];
                    break;
                case 2: // Data de Recebemento.
                    resultado.append(" Data Recebimento...: " + stParteComum[i] + "\n");
                    break;
            }
        }
        // Salta Linha.
        resultado.append("\n");
        /*
         * Processos.
         * Nas posições impares da lista ficam os processos, nas pares as movimentações.
         */
        for (int i = 1; i < stParteProcessoMovimentacao.length - 1; i++)
        {
            if (i % 2 != 0)
            {
                // Processo.
                resultado.append(" N\u00ba Processo.............: " + stParteProcessoMovimentacao[i] + "\n");
            }
            else
            {
                // Movimentação.
                resultado.append(" N\u00ba Movimenta\u00e7\u00e3o.....: " + stParteProcessoMovimentacao[i] + "\n");
            }
        }
        // Cabeçalho recibo.
        resultado.append("\n " + stParteFinal[1]);
        return resultado.toString();
    }

    /*
     * Extrai o conteudo do recibo do arquivo assinado para diretorio especificado.
     * cada um com uma extenção.
     */
    public void conteudoArquivo(String diretorio, File arquivo) throws Exception
    {
        /*
         * Extração do conteudo do arquivo.
         */
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // recupera o conteudo do ASN.1(SignedData => CMSSignedData(targetContentInfo) do envelope p7s.
        CMSSignedData dados = new CMSSignedData(getBytesFromFile(arquivo));
        //recuper o conteudo do recibo e o conteudo do arquivo.
        CMSProcessable conteudoRecibo = dados.getSignedContent();
        conteudoRecibo.write(out);
        byte[] byteTotalReciboArquivo = out.toByteArray();
        /*
         *  O recibo ocupa os primeiros tamanhoRecibo bytes; o restante é o envelope do arquivo.
         */
        byte[] byteRecibo = new byte[tamanhoRecibo];
        System.arraycopy(byteTotalReciboArquivo, 0, byteRecibo, 0, tamanhoRecibo);
        /*
         * Conteudo do recibo.
         */
        ByteArrayOutputStream outputRecibo = new ByteArrayOutputStream();
        outputRecibo.write(byteRecibo);
        /*
         * Arquivos Compactados.
         */
        byte[] byteArquivo = new byte[byteTotalReciboArquivo.length - tamanhoRecibo];
        System.arraycopy(byteTotalReciboArquivo, tamanhoRecibo, byteArquivo, 0, byteArquivo.length);
        /*
         * Conteudo  dos Arquivos.
         */
        ByteArrayOutputStream outputArquivo = new ByteArrayOutputStream();
        /*
         * Envelope P7s lista de Arquivos.
         */
        CMSSignedData dados2 = new CMSSignedData(byteArquivo);
        CMSProcessable conteudoArquivo = dados2.getSignedContent();
        conteudoArquivo.write(outputArquivo);
        /*
         * Salva o conteudo do arquivo.
         */
        salvar(diretorio, outputRecibo, outputArquivo, null);
        /*
         * Salva o Envelope p7s.
         */
        byte[] conteudoAssinado = dados2.getEncoded();
        salvar(diretorio, outputRecibo, null, conteudoAssinado);
    }

    /*
     * Salva os arquivos para o disco.
     */
    public void salvar(String diretorio, ByteArrayOutputStream recibo, ByteArrayOutputStream arquivo, byte[] conteudoAssinado) throws Exception
    {
        /*
         * Salvar Aquivo..
         */
        String nome = nomeArquivo.replace("\\", "_").replace("/", "_").replace("|", "_").replace(":", "_").replace("*", "_").replace("?", "_").replace(
                "\"", "_").replace("<", "_").replace(">", "_");
        /*
         *  Salvar Lista de Arquivos.
         */
        if (arquivo != null)
        {
            File file = new File(diretorio + File.separator + nome);
            FileOutputStream envfos = new FileOutputStream(file);
            try
            {
                envfos.write(arquivo.toByteArray());
            }
            finally
            {
                envfos.close();
            }
        }
        /*
         * Salvar o envelope p7s, Extraido do arquivo assinado.
         * O envelope deve ter a extensão ".p7s"
         */
        else
            if (conteudoAssinado != null)
            {
                StringTokenizer tokenizer = new StringTokenizer(nome, ".");
                nome = tokenizer.nextToken();
                File file = new File(diretorio + File.separator + nome + ".p7s");
                FileOutputStream envfos = new FileOutputStream(file);
                try
                {
                    envfos.write(conteudoAssinado);
                }
                finally
                {
                    envfos.close();
                }
            }
    }

    /*
     * Recebe o conteúdo do envelop em um array de bytes;
     */
    public String infoSigner(byte[] bytesInfo) throws Exception
    {
        Security.addProvider(new BouncyCastleProvider());
        StringBuffer resultado = new StringBuffer("");
        //inicia o array de Bytes criando um ByteArrayInputStream.
        ByteArrayInputStream bIn = new ByteArrayInputStream(bytesInfo);
        //ASN1InputStream,coloca os bytes em um streaming ASN.
        ASN1InputStream aIn = new ASN1InputStream(bIn);
        // inicia o CMS pegando o conteudo do streaking ASN.1 que foi passado anteriormente.
        CMSSignedData s = new CMSSignedData(ContentInfo.getInstance(aIn.readObject()));
        // Get the certificates
        CertStore certs = s.getCertificatesAndCRLs("Collection", "BC");
        // Get the signers out of the message
        SignerInformationStore signers = s.getSignerInfos();
        Collection c = signers.getSigners();
        boolean infoRaiz = true;
        Iterator it = c.iterator();
        resultado.append(" Dados Certificado Emissor: " + "\n");
        while (it.hasNext())
        {
            SignerInformation signer = (SignerInformation) it.next();
            Collection certCollection = certs.getCertificates(signer.getSID());
            Iterator certIt = certCollection.iterator();
            X509Certificate cert = (X509Certificate) certIt.next();
            // Verify the signature
            boolean result = signer.verify(cert, "BC");
            if (!result)
            {
                throw new Exception("\n\t Erro ao verificar assinatura.");
            }
            System.out.println("Assinatura OK");
            // Formato Brasileiro de data e hora.
            SimpleDateFormat formatoData = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            String token = "";
            if (infoRaiz)
            {
                StringTokenizer st = new StringTokenizer(cert.getIssuerDN().toString(), ",");
                int aux = 0;
                while (st.hasMoreTokens())
                {
                    aux++;
                    token = st.nextToken();
                    if (aux <= 4)
                    {
                        resultado.append(token + "\n");
                    }
                    else
                    {
                        resultado.append(token + "  ");
                    }
                }
                resultado.append("\n\n" + "\n" + " Dados Certificado do Assinante: ");
            }
            resultado.append("\n" + " Serial Certificado: " + cert.getSerialNumber());
            resultado.append("\n " + cert.getSubjectDN());
            resultado.append("\n V\u00e1lido a partir de " + formatoData.format(cert.getNotBefore()) + " at\u00e9 " + formatoData.format(cert.getNotAfter()) + "\n");
            infoRaiz = false;
        }
        resultado.append("\n\t ASSINATURA V\u00c1LIDA. \n");
        return resultado.toString();
    }

    /*
     * Mostra as informações de certificado.
     */
    public String informacoesAssinatura(File arquivo) throws Exception
    {
        return infoSigner(getBytesFromFile(arquivo));
    }

}
