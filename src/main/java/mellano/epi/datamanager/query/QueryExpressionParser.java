/*
 * Parses a query expression string into a binary tree of QueryNode objects, and can render that
 * tree back as a tagged string. parse scans the text from left to right. Each token is classified
 * by nextWord and getExpressionType, then passed to addExpression. addExpression either wraps the
 * current node in a new operator, sinks an operator into a right child, or attaches a leaf through
 * addLeaf, which enforces the grammar rules. A parenthesized part is parsed by a fresh parser over
 * the substring. That parser shares baseExpression and carries an offset, so error positions refer
 * to the whole text. parse advances the instance fields root and curPos and never resets them.
 */
package mellano.epi.datamanager.query;

import mellano.epi.error.EpiIllegalArgumentException;

import java.util.HashMap;
import java.util.NoSuchElementException;

// The implementation uses a syntax mapped into the binary tree structure
// that is then traversed.

/*package*/ class QueryExpressionParser {

    /**
     * Renders the quoted source text followed by the tree. It dereferences root, so parse must
     * have produced a tree first.
     */
    public String toString() {
        return "'" + baseExpression + "' = " + toString(root);
    }

    /**
     * Top-level entry: the whole expression is both the text to scan and the base for error
     * messages, at offset 0.
     */
    QueryExpressionParser(String expression) throws QueryExpressionException {
        this(expression, expression, 0);
    }
    
    QueryNode parse() throws QueryExpressionException {

        // curNode is the node that new tokens attach to or wrap. On a fresh parser it starts null,
        // because root is null.
        QueryNode  curNode = root;

        // Set after a ':' so that the next non-blank character must open a quoted primary-key
        // value.
        boolean fPrimaryKey = false;
        int size = xpr.length();

        while (curPos < size) {
            char ch = xpr.charAt(curPos);
            // Whitespace only separates tokens and is never part of one outside quotes.
            if (Character.isWhitespace(ch)) {
                curPos++;
                continue;
            }
            // After a ':' only an opening quote is accepted, so inputs such as a:b fail at the
            // offending character.
            if (fPrimaryKey) {
                if (ch != '"') {
                    reportParseException(curPos);
                }
            }
            if (ch == '(') {
                // Subexpression - recursive call for a subexpression
                String str = getSubExpr(xpr, curPos);
                // The child parser starts its own curPos at 0. offset + curPos + 1 skips past the
                // '(' so the child's error positions map back into baseExpression. Marking the
                // result parenthesized makes addExpression wrap a following operator above the
                // group instead of sinking it inside.
                QueryNode subExprNode = new QueryExpressionParser(str, baseExpression, offset + curPos + 1).parse();
                subExprNode.setParenthesized(true);
                if (curNode == null) {
                    curNode = subExprNode;
                    // A group that starts the expression becomes the root directly.
                    root = subExprNode;
                } else {
                    // Otherwise the group is attached as an operand of the current node, under the
                    // same rules as any other leaf.
                    addLeaf(curNode, subExprNode);
                }

                // For parenthesis expression string itself and 2 parentheses
                curPos += str.length() + 2;
            } else if (ch == ':') {
                // An expression with primary key.
                if (curNode == null) {
                    reportParseException(curPos);
                }
                ExpressionInfo exprInfo = curNode.getExprInfo();
                
                // A ':' is accepted after a field, or after a non-conjunction operator whose right
                // child is a field. The operator case falls through into default and fails unless
                // its inner break is reached. For a == b:"k", the current node is == with the
                // field b on its right, so it passes.
                switch (exprInfo.getType()) {
                    case QueryExpressionType.operatorEnumValCN:
                        if (isConjOper(exprInfo.getId())) {
                            reportParseException(curPos);
                        }
                        QueryNode rNode = curNode.getRightNode();
                        if (rNode != null && isNodeOfType(rNode, QueryExpressionType.fieldEnumValCN)) {
                            break;
                        }
                    default:
                        reportParseException(curPos);
                        break;
                    case QueryExpressionType.fieldEnumValCN:
                        break;
                }
                curPos++;
                fPrimaryKey = true;
            } else if (ch == '"') {
                // Parsing a string value.
                int pos = xpr.indexOf('"', curPos + 1);
                // Without a closing quote the parse fails at the opening quote. There is no
                // escape, so a value can't contain '"'.
                if (pos == -1) {
                    reportParseException(curPos);
                }
                String strWord = xpr.substring(curPos + 1, pos);
                ExpressionInfo exprInfo = new ExpressionInfo(strWord,
                                                            QueryExpressionType.stringEnumValCN);
                // The pending key name is retyped from field to pk_value. That node is either the
                // current node itself or the right child of the current operator. addLeaf then
                // accepts the string as that node's single leaf.
                if (fPrimaryKey) {
                    QueryNode pkNode = curNode;
                    if (isNodeOfType(curNode, QueryExpressionType.operatorEnumValCN)) {
                        pkNode = curNode.getRightNode();
                    }
                    pkNode.setExprInfo(new ExpressionInfo(pkNode.getExprInfo().getExpression(),
                                                         QueryExpressionType.pk_valueEnumValCN));
                    fPrimaryKey = false;
                }
                // With a key pending, addLeaf sees a pk_value node and places the string beneath
                // it.
                curNode = addExpression(curNode, exprInfo);
                // For quotes and the string itself.
                curPos += strWord.length() + 2;
            } else {
                // Anything else is a bare word: a number, a run of operator symbols, a method, a
                // constant or a field name.
                String strWord = nextWord(xpr, curPos);
                if (strWord == null) {
                    break;
                }
                // The token length, not the scan position inside nextWord, advances curPos.
                ExpressionInfo exprInfo = getExpressionType(strWord);
                curNode = addExpression(curNode, exprInfo);
                curPos += strWord.length();
            }
        }
        // The last node worked on must be complete. For example, "a ==" leaves == with one of its
        // two leaves and fails at the end position.
        if (curNode != null) {
            if (getRequiredLeafCount(curNode.getExprInfo()) != curNode.getLeafCount()) {
                reportParseException(xpr.length());
            }
        }
        // root is returned rather than curNode, since curNode may sit deep inside the tree.
        return root;
    }

    /**
     * Maps each exact operator spelling to its QueryOperator. A symbol run not found here, such as
     * "=<", is rejected by getExpressionType.
     */
    private static HashMap operatorList = new HashMap();
    private QueryNode root = null;
    private String  xpr;				// expression string to be parsed.
    private String  baseExpression;     // the entire expression in testing.
    private int     offset;				// offset of the currently used substring from baseExpression
    private int     curPos;				// current position of parsing, starting from 0.

    // Operators
    private static final String strEqualCN = "==";			// '==' operator
    private static final String strNotequalCN = "!=";		// '!=' operator.
    private static final String strNotCN = "!";				// '!' operator.
    private static final String strLtequalCN = "<=";		// '<=' operator.
    private static final String strgtequalCN = ">=";		// '>=' operator.
    private static final String strLtCN = "<";				// '<'	operator.
    private static final String strGtCN = ">";				// '>'	operator.
    private static final String strAndCN = "&&";			// '&&' operator
    private static final String strOrCN = "||";				// '||'	operator.

    // Fill up the map used for tokenizing the expression.
    static {
        operatorList.put(strEqualCN,      QueryOperator.equalCN);
        operatorList.put(strNotCN,        QueryOperator.notCN);
        operatorList.put(strNotequalCN,   QueryOperator.notequalCN);
        operatorList.put(strLtequalCN,    QueryOperator.ltequalCN);
        operatorList.put(strgtequalCN,    QueryOperator.gtequalCN);
        operatorList.put(strLtCN,         QueryOperator.ltCN);
        operatorList.put(strGtCN,         QueryOperator.gtCN);
        operatorList.put(strAndCN,        QueryOperator.andCN);
        operatorList.put(strOrCN,         QueryOperator.orCN);
    }

    // Constructor
    private QueryExpressionParser(String xpr, String baseExpression, int offset) {
        this.xpr = xpr;
        this.baseExpression = baseExpression;
        this.offset = offset;
        // A null text is rejected here, so parse can call length() and charAt() without checks.
        if (xpr == null) {
            throw new EpiIllegalArgumentException("");
        }
    }

    /**
     * Classifies one token in a fixed order. A leading digit, '-' or '.' makes a string literal,
     * so numbers are stored as strings. A leading operator symbol requires an exact operator
     * match. Then the method names are tried, then the constant names. Anything left is a field
     * name.
     */
    private ExpressionInfo getExpressionType(String expr) throws QueryExpressionException {

        QueryMethod method = null;
        
        String symbols = "&|<>=!";
        char firstCh = expr.charAt(0);
		
        // Is it a string (no quotes) or a numeric value...
        if (Character.isDigit(firstCh) || firstCh == '-' || firstCh == '.') {
            return new ExpressionInfo(expr, QueryExpressionType.stringEnumValCN);
        }
        if (symbols.indexOf(firstCh) != -1) {
            // It's an operator
            QueryOperator oper = (QueryOperator)operatorList.get(expr);
            if (oper == null) {
                // This call always throws, so oper.value below is only reached with a match.
                reportParseException(curPos);
            }
            return new ExpressionInfo(expr, QueryExpressionType.operatorEnumValCN, oper.value);
        }
        try {
            // Methods are checked before constants, so a word that is a method name is never
            // classified as a constant.
            method = QueryMethod.valueOf(expr);
            return new ExpressionInfo(expr, QueryExpressionType.methodEnumValCN, method.value);
        } catch (NoSuchElementException nsee) {
        }
        try {
            QueryConstant constant = QueryConstant.valueOf(expr);
            return new ExpressionInfo(expr, QueryExpressionType.constantEnumValCN, constant.value);
        } catch (NoSuchElementException nsee) {
        }
        return new ExpressionInfo(expr, QueryExpressionType.fieldEnumValCN);
    }

    /**
     * Adds leaf to tree according to the specified rules and structure.
     *
     * @param parent Parent of the new node.
     * @param leaf New node to be added.
     */
    private void addLeaf(QueryNode parent, QueryNode leaf) throws QueryExpressionException {

    	int parentType = parent.getExprInfo().getType();
        int parentId   = parent.getExprInfo().getId();
        int leafType   = leaf.getExprInfo().getType();

        // Only methods, operators and pk_value nodes may take children, and a method may take only
        // a field.
        if (parentType == QueryExpressionType.methodEnumValCN && leafType != QueryExpressionType.fieldEnumValCN ||
            parentType != QueryExpressionType.methodEnumValCN &&
            parentType != QueryExpressionType.operatorEnumValCN &&
            parentType != QueryExpressionType.pk_valueEnumValCN) {
            reportParseException(curPos);
        }
        
        // '!', '&&' and '||' can't take a bare string or number as an operand.
        if ((isUniaryOper(parentId) || isConjOper(parentId)) &&
            leafType == QueryExpressionType.stringEnumValCN) {
            reportParseException(curPos);
        }

        switch (parent.getLeafCount()) {
            case 0:
                // A literal can't be a left operand, so "5" == a fails. The one exception is the
                // value beneath a pk_value node.
                if (isLiteralType(leafType) && !isNodeOfType(parent, QueryExpressionType.pk_valueEnumValCN)) {
                    reportParseException(curPos);
                }
                parent.setLeftNode(leaf);
                break;
                
            case 1:
                if (parentType == QueryExpressionType.operatorEnumValCN && !isUniaryOper(parentId) && 
                                                              !isConjOper(parentId)) {
                    // When both sides are literals or both are not, only 'unknown' is accepted,
                    // and it is turned into a null constant.
                    int leftLeafType = parent.getLeftNode().getExprInfo().getType();
                    // If the leaf's text is not a constant name, the NoSuchElementException from
                    // the lookup is swallowed and the leaf is kept. So a == b between two fields
                    // passes, while a constant other than unknown fails.
                    if (isLiteralType(leftLeafType) == isLiteralType(leafType)) {
                        QueryConstant constant = null;
                        try {
                            constant = QueryConstant.valueOf(leaf.getExprInfo().getExpression());
                            if (constant.equals(QueryConstant.unknownCN)) {
                                leaf.setExprInfo(new ExpressionInfo(QueryConstant.nullCN.toString(), 
                                                                   QueryExpressionType.constantEnumValCN,
                                                                   QueryConstant.nullEnumValCN));
                            } else {
                                reportParseException(curPos);
                            }
                        } catch (NoSuchElementException nsee) {
                        }
                    }
                }
                parent.setRightNode(leaf);
				// A constant on either side is allowed only with == and !=. So a < b fails here
				// when b is a constant, including one just rewritten to null.
				if ((isNodeOfType(leaf, QueryExpressionType.constantEnumValCN) ||
				    isNodeOfType(parent.getLeftNode(), QueryExpressionType.constantEnumValCN)) &&
				    parentType == QueryExpressionType.operatorEnumValCN &&
				    parentId != QueryOperator.equalEnumValCN &&
				    parentId != QueryOperator.notequalEnumValCN) {
				    reportParseException(curPos);
				}
                break;
                
            case 2:
                // A third leaf is legal only when the right child is a pk_value still waiting for
                // its string. The leaf is then attached beneath it.
                if (parent.getRightNode().getExprInfo().getType() == QueryExpressionType.pk_valueEnumValCN) {
                    addLeaf(parent.getRightNode(), leaf);
                } else {
                    reportParseException(curPos);
                }
                break;
        }

        // For methods - if the node is unary, then we will need to transform it to binary,
        // so that when toString() is called internal nodes are not missed.
        // For is null - it will be converted to node.leftNode == 'null'.
        if (parentType == QueryExpressionType.methodEnumValCN) {
            String xpr;
            int operId;
            // known becomes != against the null constant, and any other method becomes ==. The
            // field added above stays as the left child.
            if (parentId == QueryMethod.knownEnumValCN) {
                xpr = strNotequalCN;
                operId = QueryOperator.notequalEnumValCN;
            } else {
                xpr = strEqualCN;
                operId = QueryOperator.equalEnumValCN;
            }
            parent.setExprInfo(new ExpressionInfo(xpr, QueryExpressionType.operatorEnumValCN, operId));
            parent.setRightNode(new QueryNode(new ExpressionInfo(QueryConstant.nullCN.toString(), 
                                                                 QueryExpressionType.constantEnumValCN,
                                                                 QueryConstant.nullEnumValCN)));
        }
    }

    /**
     * Attaches one classified token to the tree and returns the node that later tokens should work
     * against. After an ordinary leaf, that is still the parent.
     */
    private QueryNode addExpression(QueryNode parent, ExpressionInfo    exprInfo)
                                                throws QueryExpressionException {
        QueryNode currentNode = parent;
        
        switch (exprInfo.getType()) {
            case QueryExpressionType.operatorEnumValCN:
                boolean addAsParent = true;
                int id = exprInfo.getId();
                	
                // Can't really add operators as consecutive nodes.
                if (parent != null && parent.getExprInfo().getType() == QueryExpressionType.operatorEnumValCN) {
					int parentId = parent.getExprInfo().getId();
					// Two adjacent operators are allowed only if one is && or ||, or exactly one
					// of them is '!'. So a == < b fails while a == ! b passes this check.
					if (!isConjOper(parentId) && !isConjOper(id) && 
					    (isUniaryOper(id) && isUniaryOper(parentId) ||
					    !isUniaryOper(id) && !isUniaryOper(parentId))) {
						reportParseException(curPos);
					}
					// A new operator whose id is not lower than the current operator's id is
					// wrapped above the current node, as is any operator after a parenthesized
					// group. A lower id is sunk as the current node's right child, so lower ids
					// bind tighter.
					if (parent.isParenthesized() || parentId <= id) {
						addAsParent = true;
					} else {
						addAsParent = false;
					}
				} else if (parent == null) {
					// An expression can only start with the unary '!'.
					if (!isUniaryOper(id)) {
						reportParseException(curPos);
					}
                }

                if (addAsParent) {
                    currentNode = addOperatorAsParent(parent, exprInfo);
                } else {
                    currentNode = addOperatorAsLeaf(parent, exprInfo);
                }
                break;
            case QueryExpressionType.methodEnumValCN:
            case QueryExpressionType.constantEnumValCN:
            case QueryExpressionType.pk_valueEnumValCN:
            case QueryExpressionType.stringEnumValCN:

            case QueryExpressionType.fieldEnumValCN:
                QueryNode leaf = new QueryNode(exprInfo);
                // The first operand becomes the root, and it can't be a literal.
                if (parent == null) {
                    if (isLiteralType(exprInfo.getType())) {
                        reportParseException(curPos);
                    }
                    currentNode = leaf;
                    root = leaf;
                } else {
                    addLeaf(parent, leaf);
                }
                
                // For methods - we only keep track of methods for knownness that applies to the
                // field.
                if (leaf.getExprInfo().getType() == QueryExpressionType.methodEnumValCN) {
                    // A method must be the root or sit under &&, || or '!'. It becomes the current
                    // node so that the following field attaches to it.
                    if (parent != null &&
                       !isConjOper(parent.getExprInfo().getId()) &&
                       !isUniaryOper(parent.getExprInfo().getId())) {
                           reportParseException(curPos);
                    }
                    currentNode = leaf;
                }
                break;
        }
        return currentNode;
    }

    /**
     * Wraps the current node under a new operator and moves root up when the wrapped node was the
     * root. An operator or method that still lacks leaves can't be wrapped, for example a '!' with
     * no operand yet.
     */
    private QueryNode addOperatorAsParent(QueryNode parent, ExpressionInfo exprInfo)
                                                    throws QueryExpressionException {
        QueryNode newParent = new QueryNode(exprInfo);
        if (parent != null) {
            int parentType = parent.getExprInfo().getType();
            if ((parentType == QueryExpressionType.operatorEnumValCN ||
                parentType == QueryExpressionType.methodEnumValCN) &&
                getRequiredLeafCount(parent.getExprInfo()) != parent.getLeafCount()) {
                reportParseException(curPos);
            }
            parent.insertAsParent(newParent);
            if (root == parent) {
                root = newParent;
            }
        } else {
            root = newParent;
        }
        return newParent;
    }
    
    /**
     * Used only when the new operator binds tighter. Only a conjunction or '!' may take an
     * operator as its right child.
     */
    private QueryNode addOperatorAsLeaf(QueryNode parent, ExpressionInfo exprInfo)
                                                        throws QueryExpressionException {
        int parentId = parent.getExprInfo().getId();
        if (!isConjOper(parentId) && !isUniaryOper(parentId)) {
            reportParseException(curPos);
        }
        QueryNode newChild = new QueryNode(exprInfo);
        parent.setRightNode(newChild);
        return newChild;
    }

    /**
     * Binary operators need two leaves, while '!', methods and pk_value nodes need one, and every
     * other type needs none. parse and addOperatorAsParent compare this count with getLeafCount to
     * detect unfinished nodes.
     */
    private int getRequiredLeafCount(ExpressionInfo exprInfo) {
        int nRequired = 0;
        switch (exprInfo.getType()) {
            case QueryExpressionType.operatorEnumValCN:
                if (isUniaryOper(exprInfo.getId())) {
                    nRequired = 1;
                } else {
                    nRequired = 2;
                }
                break;
            case QueryExpressionType.methodEnumValCN:
            case QueryExpressionType.pk_valueEnumValCN:
                nRequired = 1;
                break;
        }
        return nRequired;
    }

    // Conjunction operators: '&&' and '||'.
    private boolean isConjOper(int oper) {
        switch (oper) {
            case QueryOperator.andEnumValCN:
            case QueryOperator.orEnumValCN:
                return true;
        }
        return false;
    }
    
    // The only unary operator is '!'.
    private boolean isUniaryOper(int oper) {
        switch (oper) {
            case QueryOperator.notEnumValCN:
                return true;
        }
        return false;
    }


    private boolean isNodeOfType(QueryNode node, int type) {
        return node.getExprInfo().getType() == type;
    }

    private boolean isLiteralType(int type) {
        switch (type) {
            case QueryExpressionType.constantEnumValCN:
            case QueryExpressionType.stringEnumValCN:
                return true;
        }
        return false;
    }

    /**
     * Reads one token from index: a run of letters, digits, '_' and '.', a run of operator
     * symbols, or a number that begins with '-' or '.'. A switch between symbol and non-symbol
     * characters ends the token, as do whitespace, '(', ':' and '"'. Any other character fails.
     * For a<=-1 read from '<', the token "<=" stops at '-', and the next call returns "-1".
     */
    private String nextWord(String xpr, int index) throws QueryExpressionException {
        String symbols = "&|<>=!";
        boolean bSymbol = true;
        boolean bNumeric = false;
        boolean bMinus = false;
        boolean bDecimal = false;
        int max;
        int i = index;
		for (max = xpr.length(); i < max; i++) {
			char ch = xpr.charAt(i);
			if (Character.isWhitespace(ch) || ch == '(' || ch == ':' || ch == '"') {
				break;
			} else if (Character.isDigit(ch) && bNumeric ||
					   ch == '-' ||
					   ch == '.' && (bNumeric || i == index)) {
				// A digit lands in this branch only once the token is numeric. A '-' is allowed
				// only as the first character.
				if (i > index && bSymbol == true) {
					break;
				} else if (ch == '-') {
					if (bMinus || i > index) {
						reportParseException(curPos);
					}
					bMinus = true;
				}
				if (ch == '.') {
					// A second '.' is caught only in tokens marked numeric by a leading '-' or
					// '.'.
					if (bDecimal) {
						reportParseException(curPos);
					}
					bDecimal = true;
				}
				bSymbol = false;
				bNumeric = true;
			} else if (Character.isLetterOrDigit(ch) || ch == '_' || ch == '.') {
				if (i > index && bSymbol == true) {
					break;
				} else if (bNumeric) {
					reportParseException(curPos);
				}
				bSymbol = false;
			} else if (symbols.indexOf(ch) != -1) {
				if (i > index && bSymbol == false) {
					break;
				}
				bSymbol = true;
			} else {
				reportParseException(curPos);
			}
        }
        // A lone '-' or '.' is not a number.
        if (index + 1 == i && bNumeric == true && !Character.isDigit(xpr.charAt(index))) {
            reportParseException(curPos);
        }
        return xpr.substring(index, i);
    }
    
    /**
     * Counts parentheses from the '(' at index to its matching ')' and returns the text between
     * them. An empty or blank group fails at curPos, and a missing ')' fails at the end of the
     * text. For "(a || (b)) && c" it returns "a || (b)".
     */
    private String getSubExpr(String xpr, int index) throws QueryExpressionException {
        int count = 0;
        int max = xpr.length();
        
        for (int i = index; i < max; i++) {
            switch (xpr.charAt(i)) {
                case '(':
                    count++;
                    break;
                case ')':
                    count--;
                    if (count == 0) {
                        String retStr = xpr.substring(index+1, i);
                        if (retStr.trim().length() == 0) {
                            reportParseException(curPos);
                        }
                        return retStr;
                    }
                    break;
            }
        }
        reportParseException(xpr.length());
        return null;
    }

    /**
     * Always throws. Callers rely on this, since code after a call often uses a value just found
     * to be null. Adding offset turns a position in xpr into a position in baseExpression.
     */
    private void reportParseException(int pos) throws QueryExpressionException {
        String msg = Msg.def.get(Msg.expInvQExprCN,
                                 baseExpression, String.valueOf(pos + offset));
        throw new QueryExpressionException(msg);
    }

    /**
     * Renders a subtree with type tags. Fields and strings appear in double quotes, constants as
     * b:, methods as m:name( ... ), and pk_value nodes as pk:name: followed by their value.
     */
    private String toString(QueryNode parent) {
        String retVal = "";
        switch (parent.getExprInfo().getType()) {
            case QueryExpressionType.operatorEnumValCN:
                int operId = parent.getExprInfo().getId();
                boolean subExpr;
				// '!' is printed as a prefix with no space. Only binary operators print their
				// symbol between the operands.
				if (operId == QueryOperator.notEnumValCN) {
					retVal += (parent.getExprInfo().getExpression());
				}
                subExpr = false;
                // A left operand that is an operator gets parentheses. The exception is a '!'
                // whose own operand is not an operator, which stays unbracketed.
                if (parent.getLeftNode().getExprInfo().getType() == QueryExpressionType.operatorEnumValCN) {
					if (parent.getLeftNode().getExprInfo().getId() == QueryOperator.notEnumValCN) {
						subExpr = (isNodeOfType(parent.getLeftNode().getLeftNode(), 
                												      QueryExpressionType.operatorEnumValCN));
					} else {
						subExpr = true;
					}
                }
				if (subExpr) {
                    retVal += "( " + toString(parent.getLeftNode()) + " )";
				} else {
                    retVal += (toString(parent.getLeftNode()));
				}
				if (operId != QueryOperator.notEnumValCN) {
                    retVal += (" " + parent.getExprInfo().getExpression() + " ");
				}
				// A '!' has no right node. On the right, only a non-'!' operator is bracketed.
				if (parent.getRightNode() != null) {
					if (parent.getRightNode().getExprInfo().getType() == QueryExpressionType.operatorEnumValCN &&
                        parent.getRightNode().getExprInfo().getId() != QueryOperator.notEnumValCN) {
						retVal += ("( " + toString(parent.getRightNode()) + " )");
					} else {
						retVal += (toString(parent.getRightNode()));
					}
				}
                break;
                
            case QueryExpressionType.methodEnumValCN:
                retVal += ("m:" + parent.getExprInfo().getExpression() + "( " +
									toString(parent.getLeftNode()) + " )");
                break;
            case QueryExpressionType.fieldEnumValCN:
            case QueryExpressionType.stringEnumValCN:
                retVal += ("\"" + parent.getExprInfo().getExpression() + "\"");
                break;
            case QueryExpressionType.pk_valueEnumValCN:
                retVal += ("pk:" + parent.getExprInfo().getExpression() + ":" +
                                    toString(parent.getLeftNode()));
                break;
            case QueryExpressionType.constantEnumValCN:
                retVal += ("b:" + parent.getExprInfo().getExpression());
                break;
        }
        return retVal;
    }
}
