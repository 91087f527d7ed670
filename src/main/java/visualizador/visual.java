/*
 * A Swing window for opening a signed receipt file, showing its signer certificate data and
 * receipt text, and extracting the file it carries into a chosen folder. The open action sets the
 * shared arquivo field, and it also fills the FileUtils instance with the receipt size and file
 * name that extraction reads back later. Extraction therefore only works after a successful open
 * on the same window. Clearing, a failed open or a cancelled chooser set arquivo to null, which
 * blocks extraction until another file opens cleanly.
 */
package visualizador;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.LayoutStyle;
import javax.swing.UIManager;
import javax.swing.filechooser.FileNameExtensionFilter;

public class visual extends JFrame
{
    /**
     * The receipt file now shown; it is non-null only after the open action read and verified it
     * without an exception, and the extract action refuses to run while it is null.
     */
    private File arquivo;

    /**
     * One instance is kept for the whole life of the window because conteudoRecibo stores the
     * receipt byte length and file name in it, and conteudoArquivo reads those values back when
     * extracting.
     */
    private FileUtils fileUtils;

    public visual ()
    {
        // Must run first: it creates the buttons that get listeners below, and its pack() gives
        // the frame a real size, without which getSize() would return zero and the window would
        // not be centred.
        initComponents();

        //Calcula a informaçao do tamanho da tela.
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // Centring example: on a 1920x1080 screen a frame of 812x640 is placed at ((1920-812)/2,
        // (1080-640)/2) = (554, 220).
        Dimension dialogSize = getSize();
        //Calcula a posicao central da tela.
        int centerPosX = (screenSize.width - dialogSize.width) / 2;
        int centerPosY = (screenSize.height - dialogSize.height) / 2;
        setLocation(centerPosX, centerPosY);

        // A classe FileUtils recupera as informaçoes de assinatura.
        fileUtils = new FileUtils();
        // Adiciona um ActionLitener ao botão Abrir Recibo, pegar o Arquivo Selecionado.
        this.butAbrirRecibo.addActionListener(new AcaoLeitura());
        // Adiciona um ActionLitener ao botão Extrair Arquivo, extrai os arquivos do recibo.
        this.butExtrairArquivo.addActionListener(new ExtrairArquivo());
        //Ação para o evento do butão Fechar Tela Principal.
        this.butFechar.addActionListener(new Fechar());
        // Limpar Aquivo selecionado e informaçoes de certificado.
        this.butLimpar.addActionListener(new Limpar());
    }

    /*
     * Seleciona o Arquivo do recibo para Visualizar.
     */
    public class AcaoLeitura implements ActionListener
    {
        /**
         * Opens a file chooser, then verifies the chosen file's signatures and shows its
         * certificate data and receipt text, or clears everything if any step throws.
         */
        public void actionPerformed(ActionEvent evento)
        {
            // Abre o dialog FileChoser para escorlher a extensão do arquivo
            JFileChooser fileChooser = new JFileChooser(".");
            // Filto declarado somente para reciboProjudi.
            FileNameExtensionFilter filter = new FileNameExtensionFilter("ReciboProjudi", "ReciboProjudi");
            // Adding the filter and then disabling the accept-all filter means the chooser lists
            // only folders and files with that one extension.
            fileChooser.addChoosableFileFilter(filter);
            fileChooser.setAcceptAllFileFilterUsed(false);

            // Passing the frame as parent centres the dialog over it; the call blocks until the
            // user confirms or cancels.
            int res = fileChooser.showOpenDialog(visual.this);

            // Cancelling or closing the dialog replaces any previous selection with null, so
            // extraction stays refused until a new file is picked.
            arquivo = res == JFileChooser.APPROVE_OPTION ? fileChooser.getSelectedFile() : null;

            if (arquivo != null)
            {
                System.out.println("Arquivo: " + arquivo.getName());
                try
                {
                    // Atualiza os componentes visual com as informações do certificado.
                    String informacoesAssinatura = fileUtils.informacoesAssinatura(arquivo);
                    // The signature check above throws if any signer fails to verify, so the
                    // receipt text is only read for verified files; this call also records the
                    // receipt length and file name that extraction needs later.
                    String conteudoRecibo = fileUtils.conteudoRecibo(arquivo);
                    //Limpa a area de Certificados e conteudo Recibo
                    txtConteudoRecibo.setText("");
                    // setando o Font do conteudo do recibo.
                    txtConteudoRecibo.setFont(new Font("CURRIER NEW", Font.PLAIN, 14));
                    txtConteudoRecibo.setText(conteudoRecibo);

                    txtInfoCertificado.setText("");
                    txtInfoCertificado.setFont(new Font("TimesRoman", Font.PLAIN, 14));
                    txtInfoCertificado.append(informacoesAssinatura);
                }
                catch (Exception ex)
                {
                    // Limpa as informações de certificado.
                    txtInfoCertificado.setText("");
                    // Any exception from reading, parsing or verifying lands here: both areas are
                    // emptied and the selection is dropped, so a file that failed cannot be
                    // extracted.
                    txtConteudoRecibo.setText("");
                    arquivo = null;
                    txtInfoCertificado.setFont(new Font("TimesRoman", Font.BOLD, 16));
                    txtInfoCertificado.append("\n\t Erro ao verificar assinatura.");
                    return;
                }
            }
        }
    }

    /*
     * Extrai Arquivo.
     */
    public class ExtrairArquivo implements ActionListener
    {
        /**
         * Asks for a target folder and writes the loaded receipt's embedded file and signed
         * envelope into it; it shows a message instead when nothing is loaded or no folder is
         * picked.
         */
        public void actionPerformed(ActionEvent evento)
        {
            if (arquivo != null)
            {
                JFileChooser fc = new JFileChooser();
                // Only folders can be picked, because conteudoArquivo joins this path with the
                // file names it builds.
                fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                // With a null parent the dialog is not tied to this frame and appears at the
                // default screen position.
                int res = fc.showOpenDialog(null);
                // Check if the user selected a directory...
                if (res == JFileChooser.APPROVE_OPTION)
                {
                    // pega o diretorio selecionado na tela.    
                    File diretorio = fc.getSelectedFile();
                    String strDiretorio = diretorio.getPath();
                    try
                    {
                        // Writes two files into the folder: the inner content under the receipt's
                        // file name, with path-unsafe characters turned into underscores, and the
                        // inner envelope under that name cut at its first dot plus ".p7s".
                        // FileOutputStream replaces any files of the same name.
                        fileUtils.conteudoArquivo(strDiretorio, arquivo);
                        JOptionPane.showMessageDialog(rootPane, "Arquivos Extraidos com Sucesso.");
                    }
                    catch (Exception ex)
                    {
                        // Any failure gets only this generic message; because the content file is
                        // written before the envelope, a failure while writing the envelope can
                        // leave the first file already on disk.
                        JOptionPane.showMessageDialog(rootPane, "Erro ao Extrair Arquivos.");
                    }
                }
                else
                {
                    JOptionPane.showMessageDialog(null, "Você nao selecionou nenhum diretorio pra Extrair os Arquivos.");
                }
            }
            else
            {
                JOptionPane.showMessageDialog(rootPane, "Um Arquivo deve ser Selecionando pelo visualizador.");
            }
        }
    }

    /*
     * Limpa o arquivo selecionado e as informações exibidas.
     */
    public class Limpar implements ActionListener
    {
        /**
         * Empties both text areas and drops the selection; the values held in fileUtils stay, but
         * nothing can use them until a new open sets arquivo again.
         */
        public void actionPerformed(ActionEvent evento)
        {
            txtInfoCertificado.setText("");
            txtConteudoRecibo.setText("");
            arquivo = null;
        }
    }

    /*
     * Fechar a tela principal.
     */
    public class Fechar implements ActionListener
    {
        public void actionPerformed(ActionEvent evento)
        {
            // Ends the whole JVM at once, the same as closing the window under EXIT_ON_CLOSE.
            System.exit(0);
        }
    }

    /**
     * Builds three titled panels stacked vertically: the button bar on top, then the certificate
     * area, then the receipt text area, which takes up all leftover height.
     */
    private void initComponents()
    {

        jPanel1 = new JPanel();
        jScrollPane1 = new JScrollPane();
        txtInfoCertificado = new JTextArea();
        jPanel2 = new JPanel();
        jScrollPane2 = new JScrollPane();
        txtConteudoRecibo = new JTextArea();
        jPanel3 = new JPanel();
        butAbrirRecibo = new JButton();
        butExtrairArquivo = new JButton();
        jButton5 = new JButton();
        jButton7 = new JButton();
        jButton8 = new JButton();
        butLimpar = new JButton();
        butFechar = new JButton();

        setDefaultCloseOperation(EXIT_ON_CLOSE);
        setTitle("Visualizador de Recibo Projudi ");
        
                jPanel1.setBorder(BorderFactory.createTitledBorder("Informações da Assinatura do Recibo"));
                // GridLayout with one row and zero columns puts every added component in a single
                // row of equal-width cells.
                jPanel1.setLayout(new GridLayout(1, 0));
                
                        txtInfoCertificado.setColumns(20);
                        txtInfoCertificado.setRows(5);
                        jScrollPane1.setViewportView(txtInfoCertificado);
                        
                        jPanel1.add(jScrollPane1);
                        
                                jPanel2.setBorder(BorderFactory.createTitledBorder("Conteúdo do Recibo"));
                                jPanel2.setLayout(new GridLayout(1, 0));
                                
                                        txtConteudoRecibo.setColumns(20);
                                        txtConteudoRecibo.setRows(5);
                                        jScrollPane2.setViewportView(txtConteudoRecibo);
                                        
                                        jPanel2.add(jScrollPane2);
                                        
                                                jPanel3.setBorder(BorderFactory.createTitledBorder("Selecionar Recibo do Projudi"));
                                                jPanel3.setLayout(new GridLayout(1, 0));
                                                
                                                        butAbrirRecibo.setText("Abrir Recibo");
                                                        jPanel3.add(butAbrirRecibo);
                                                        
                                                                butExtrairArquivo.setText("Extrair Arquivo");
                                                                jPanel3.add(butExtrairArquivo);
                                                                
                                                                        // These three unlabelled buttons are disabled,
                                                                        // unfocusable and have no border, so they only fill
                                                                        // grid cells and keep a gap between the open/extract
                                                                        // buttons and the clear/close buttons.
                                                                        jButton5.setBorder(null);
                                                                        jButton5.setBorderPainted(false);
                                                                        jButton5.setEnabled(false);
                                                                        jButton5.setFocusPainted(false);
                                                                        jButton5.setFocusable(false);
                                                                        jPanel3.add(jButton5);
                                                                        
                                                                                jButton7.setBorder(null);
                                                                                jButton7.setBorderPainted(false);
                                                                                jButton7.setEnabled(false);
                                                                                jButton7.setFocusPainted(false);
                                                                                jButton7.setFocusable(false);
                                                                                jPanel3.add(jButton7);
                                                                                
                                                                                        jButton8.setBorder(null);
                                                                                        jButton8.setEnabled(false);
                                                                                        jButton8.setFocusPainted(false);
                                                                                        jButton8.setFocusable(false);
                                                                                        jPanel3.add(jButton8);
                                                                                        
                                                                                                butLimpar.setText("Limpar");
                                                                                                jPanel3.add(butLimpar);
                                                                                                
                                                                                                        butFechar.setText("Fechar");
                                                                                                        jPanel3.add(butFechar);
                                                                                                        
                                                                                                                // Horizontally all three panels share the same width
                                                                                                                // between container gaps, preferring 788 pixels and
                                                                                                                // stretching with the window.
                                                                                                                GroupLayout layout = new GroupLayout(getContentPane());
                                                                                                                getContentPane().setLayout(layout);
                                                                                                                layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                                                                                        .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup().addContainerGap().addGroup(layout.createParallelGroup(
                                                                                                                                        GroupLayout.Alignment.TRAILING).addComponent(
                                                                                                                                        jPanel1, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 788, Short.MAX_VALUE).addComponent(
                                                                                                                                        jPanel2, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 788, Short.MAX_VALUE).addComponent(
                                                                                                                                        jPanel3, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 788, Short.MAX_VALUE)).addContainerGap()));
                                                                                                                // Vertically the button bar is fixed at 49 pixels
                                                                                                                // and the certificate panel at 164, while the
                                                                                                                // receipt panel starts at 405 and takes any extra
                                                                                                                // height.
                                                                                                                layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(
                                                                                                                        layout.createSequentialGroup().addComponent(
                                                                                                                                        jPanel3, GroupLayout.PREFERRED_SIZE, 49, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(
                                                                                                                                        jPanel1, GroupLayout.PREFERRED_SIZE, 164, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(
                                                                                                                                        jPanel2, GroupLayout.DEFAULT_SIZE, 405, Short.MAX_VALUE).addContainerGap()));
                                                                                                                // Sizes the frame to the preferred sizes above; the
                                                                                                                // constructor reads this size when centring the
                                                                                                                // window.
                                                                                                                pack();
    }

    /**
     * Sets the system look and feel before any component exists, then builds and shows the window
     * on the Swing event thread.
     */
    public static void main(String args[])
    {
        try
        {
            // If the look and feel cannot be set, the catch below shows an error and no window is
            // created, because invokeLater is never reached.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            /* Create and display the form */
            EventQueue.invokeLater(new Runnable()
            {
                public void run()
                {
                    // The window is built inside the event thread, so all Swing calls in the
                    // constructor and listeners run on that single thread.
                    new visual().setVisible(true);
                }
            });
        }
        catch (Exception e)
        {
            JOptionPane.showMessageDialog(null, "Erro ao Inicializar Visualizaodr.");
        }
    }

    // Variables declaration - do not modify    
    private JButton butAbrirRecibo;

    private JButton butExtrairArquivo;

    private JButton butFechar;

    private JButton butLimpar;

    private JButton jButton5;

    private JButton jButton7;

    private JButton jButton8;

    private JPanel jPanel1;

    private JPanel jPanel2;

    private JPanel jPanel3;

    private JScrollPane jScrollPane1;

    private JScrollPane jScrollPane2;

    /**
     * Receives the receipt text made by conteudoRecibo: type, file name, receipt date, then
     * alternating process and movement numbers.
     */
    private JTextArea txtConteudoRecibo;

    /**
     * Receives the issuer and signer certificate data from informacoesAssinatura, or the error
     * text when an open fails.
     */
    private JTextArea txtInfoCertificado;
    // End of variables declaration                   
}
